/*
 * Keeps a foreground notification in step with the repository's download list, started through
 * start(). Each start command posts the notification at once, and only the first one launches the
 * single watcher that collects the task list. Every emission either rewrites the notification or,
 * once no task is queued or running, takes the service down. onDestroy cancels the scope that
 * holds the watcher.
 */
package com.nornenix.player.data.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.nornenix.player.PlayerApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 下载前台服务：下载进行时保持进程存活，并在通知里显示进度；没有进行中的任务时自行停止。
 * 下载本身在 DownloadRepository 的作用域里执行。
 */
class DownloadService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var watcher: Job? = null

    private val manager get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val repository = (application as PlayerApp).container.downloadRepository
        // startForeground must follow each startForegroundService call, so it runs on every
        // command, even when the watcher already exists.
        startForeground(NOTIFICATION_ID, notification(repository.tasks.value))
        // Repeated starts reuse the one watcher, so the notification has a single updater.
        if (watcher == null) {
            watcher = scope.launch {
                repository.tasks.collect { tasks ->
                    if (tasks.none { it.isActive }) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    } else {
                        manager.notify(NOTIFICATION_ID, notification(tasks))
                    }
                }
            }
        }
        // Not sticky: if the process dies, the system does not recreate the service without a new
        // start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(tasks: List<DownloadTask>): Notification {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW)
        )
        val active = tasks.filter { it.isActive }
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在下载 ${active.size} 个文件")
            .setContentText(active.firstOrNull()?.title.orEmpty())
            .setOngoing(true)
        // The bar appears only when exactly one task is active and its size is known; e.g.
        // progress 0.425 becomes 42 of 100.
        active.singleOrNull()?.takeIf { it.hasKnownTotal }?.let {
            builder.setProgress(100, (it.progress * 100).toInt(), false)
        }
        return builder.build()
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID = 2001

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
        }
    }
}
