/*
 * A suspend wrapper around the playback history DAO's clearAll, so it must be called from a
 * coroutine.
 */
package com.nornenix.player.ui.settings

import com.nornenix.player.data.db.AppDatabase

/** 清空全部播放历史。 */
suspend fun clearPlaybackHistory(db: AppDatabase) {
    db.playbackHistoryDao().clearAll()
}
