/*
 * Runs a background media session. onCreate builds one ExoPlayer that loads media through an
 * OkHttp-backed data source and wraps it in a session that is returned to every controller;
 * onDestroy releases both.
 */
package com.nornenix.player.player

import android.app.PendingIntent
import android.content.Intent

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.nornenix.player.data.cloud.StreamingHttpClient

/**
 * 后台播放服务：系统媒体通知 + 锁屏控制 + MediaSession。
 */
class PlaybackService : MediaSessionService() {

    /**
     * Null before onCreate and after onDestroy, so a controller connecting then gets no session.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        val mediaSourceFactory = DefaultMediaSourceFactory(
            DefaultDataSource.Factory(
                this,
                OkHttpDataSource.Factory(StreamingHttpClient.client).setUserAgent("QiqiPlayer/0.2")
            )
        )
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(10_000L)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(sessionActivity())
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            // Releasing a session does not release its player, so both are released here.
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    /** 通知上的"打开 APP"入口。 */
    private fun sessionActivity(): PendingIntent {
        // Falls back to an empty Intent when the package has no launch activity.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12+, and FLAG_UPDATE_CURRENT
        // reuses the existing intent for request code 0.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(this, 0, intent, flags)
    }
}
