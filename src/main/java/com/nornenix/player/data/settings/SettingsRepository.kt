/*
 * Keeps two player preferences, default playback speed and keep-screen-on, in a DataStore
 * preferences file and exposes them as a flow of PlayerSettings. Reads go through settingsFlow,
 * which substitutes 1.0 and true for keys never written; each suspend setter edits one key, and
 * collectors of the flow then receive the updated values.
 */
package com.nornenix.player.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's one preferences file. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * 视频播放器的设置仓库，处理用户偏好设置
 * @property context 应用的上下文
 */
class SettingsRepository(private val context: Context) {
    // Preference keys
    companion object {
        /**
         * Saved values live under these name strings; changing one makes earlier saves unreadable,
         * so reads fall back to the defaults.
         */
        private val KEY_DEFAULT_SPEED = floatPreferencesKey("default_speed")
        private val KEY_KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")

        /** 可选的播放速度 */
        val SPEED_OPTIONS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
    }

    //播放器的设置选项
    data class PlayerSettings(
        val defaultSpeed: Float = 1.0f,
        val keepScreenOn: Boolean = true
    )

    /** 观察设置*/
    val settingsFlow: Flow<PlayerSettings> = context.dataStore.data.map { prefs ->
        PlayerSettings(
            defaultSpeed = prefs[KEY_DEFAULT_SPEED] ?: 1.0f,
            keepScreenOn = prefs[KEY_KEEP_SCREEN_ON] ?: true
        )
    }

    /** 保存默认播放速度 */
    suspend fun setDefaultSpeed(speed: Float) {
        // Any float is stored as given, not only the values in SPEED_OPTIONS.
        context.dataStore.edit { it[KEY_DEFAULT_SPEED] = speed }
    }

    /** 保存屏幕常亮选项 */
    suspend fun setKeepScreenOn(enabled: Boolean) {
        context.dataStore.edit { it[KEY_KEEP_SCREEN_ON] = enabled }
    }

}
