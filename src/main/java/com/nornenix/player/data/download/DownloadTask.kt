package com.nornenix.player.data.download

/** 一个下载任务的快照；DownloadRepository 每次变化都换成新的副本。 */
data class DownloadTask(
    val id: Long,
    val platform: String,
    val title: String,
    val pageUrl: String,
    val streamUrl: String,
    val headers: Map<String, String>,
    val isVideo: Boolean,
    val fileName: String,
    val state: State = State.QUEUED,
    val downloadedBytes: Long = 0,
    /** -1 while the server has not said how long the file is. */
    val totalBytes: Long = -1,
    val playableUri: String? = null,
    val filePath: String? = null,
    val error: String? = null,
) {
    enum class State { QUEUED, RUNNING, DONE, FAILED, CANCELED }

    val isActive: Boolean get() = state == State.QUEUED || state == State.RUNNING

    val hasKnownTotal: Boolean get() = totalBytes > 0

    /** 0..1 of the known total; 0 when the total is unknown. */
    val progress: Float
        get() = if (hasKnownTotal) (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
}
