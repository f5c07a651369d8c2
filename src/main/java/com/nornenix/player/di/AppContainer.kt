/*
 * Builds and holds the app's shared services, each created lazily on first access from the
 * application context. The download repository and the cloud credential warm-up share one
 * IO-dispatched scope with a SupervisorJob, so one failing child job does not cancel the others.
 * Reading playerController first also creates the database and the settings repository it depends
 * on.
 */
package com.nornenix.player.di

import android.content.Context
import com.nornenix.player.data.cloud.WebDavAuthStore
import com.nornenix.player.data.cloud.WebDavRepository
import com.nornenix.player.data.db.AppDatabase
import com.nornenix.player.data.download.DownloadRepository
import com.nornenix.player.data.extract.ExtractorManager
import com.nornenix.player.data.local.MediaStoreRepository
import com.nornenix.player.data.settings.SettingsRepository
import com.nornenix.player.player.PlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 手写依赖容器 */
class AppContainer(context: Context) {
    /**
     * Only the application context is kept, not the one passed in.
     */
    private val appContext = context.applicationContext

    val database: AppDatabase by lazy { AppDatabase.get(appContext) }
    val mediaStoreRepository: MediaStoreRepository by lazy { MediaStoreRepository(appContext) }
    val settingsRepository: SettingsRepository by lazy { SettingsRepository(appContext) }
    val webDavRepository: WebDavRepository by lazy { WebDavRepository() }
    val extractorManager: ExtractorManager by lazy { ExtractorManager() }

    /** 应用级作用域 */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val downloadRepository: DownloadRepository by lazy { DownloadRepository(appContext, appScope) }

    /** 播放控制器 */
    val playerController: PlayerController by lazy {
        PlayerController(
            appContext,
            database.playbackHistoryDao(),
            settingsRepository
        )
    }

    /** 将已保存云源的账号写入鉴权缓存，失败时忽略 */
    fun warmUpCloudAuth() {
        // Reads every saved remote source off the main thread; runCatching swallows any failure,
        // so credentials stored before the error stay cached.
        appScope.launch {
            runCatching {
                database.remoteSourceDao().getAll().forEach { entity ->
                    WebDavAuthStore.setCredentials(entity.baseUrl, entity.username, entity.password)
                }
            }
        }
    }
}
