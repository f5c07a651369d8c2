/*
 * Keeps a newest-first list of download tasks in a StateFlow and runs each download in a coroutine
 * launched on the given scope, tracked by task id in a job map. enqueue and retry put the task
 * into the list, start the foreground service, then call startTask, which launches runDownload.
 * runDownload streams the HTTP body into a DownloadOutput, throttles progress updates, then
 * commits or discards the output and writes the final state. Every state change goes through an
 * atomic update of the list, so edits from UI calls and download coroutines are not lost.
 */
package com.nornenix.player.data.download

import android.content.Context
import com.nornenix.player.data.extract.ExtractHttp
import com.nornenix.player.data.extract.ExtractUtil
import com.nornenix.player.data.extract.ExtractedMedia
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 下载仓库，管理下载任务的生命周期：入队、执行、取消、重试、清理。
 *
 * 任务状态全部放在一个 [StateFlow] 中供 UI 观察，真正的下载在
 * [scope] 上启动的协程里执行。
 */
class DownloadRepository(
    private val context: Context,
    private val scope: CoroutineScope,
    private val http: ExtractHttp = ExtractHttp
) {

    private val _tasks = MutableStateFlow<List<DownloadTask>>(emptyList())
    /** 当前所有下载任务（按创建时间倒序），供 UI 观察。 */
    val tasks: StateFlow<List<DownloadTask>> = _tasks.asStateFlow()

    /** 每个任务对应的执行协程，用于取消/替换。 */
    private val jobs = ConcurrentHashMap<Long, Job>()

    /**
     * Seeded with the current time and incremented for each task, so every id this instance hands
     * out is unique and larger than the seed.
     */
    private val idGenerator = AtomicLong(System.currentTimeMillis())

    /**
     * 把一个已提取的媒体加入下载队列并立即开始下载。
     *
     * @return 任务 id
     */
    fun enqueue(media: ExtractedMedia, platform: String): Long {
        val task = DownloadTask(
            id = idGenerator.incrementAndGet(),
            platform = platform,
            title = media.title,
            pageUrl = media.pageUrl,
            streamUrl = media.streamUrl,
            headers = media.headers,
            isVideo = media.isVideo,
            fileName = buildFileName(media)
        )
        // Prepending keeps the list newest first.
        _tasks.update { listOf(task) + it }
        // 启动前台服务（下载本体在 startTask 内执行）
        DownloadService.start(context)
        // startTask looks the task up in the list, so the task must be added first or nothing is
        // launched.
        startTask(task.id)
        return task.id
    }

    /** 取消一个正在下载或排队中的任务。 */
    fun cancel(id: Long) {
        // With no registered job the state is set to CANCELED directly.
        val job = jobs.remove(id) ?: run {
            update(id) { it.copy(state = DownloadTask.State.CANCELED) }
            return
        }
        job.cancel()
        // A job cancelled before its body ran never reaches runDownload's handler, so a task still
        // QUEUED is set to CANCELED here.
        update(id) {
            if (it.state == DownloadTask.State.QUEUED) it.copy(state = DownloadTask.State.CANCELED) else it
        }
    }

    /** 删除任务：取消下载并从列表中移除。 */
    fun remove(id: Long) {
        // Once the task is filtered out below, later updates from the cancelled coroutine find no
        // matching id and change nothing.
        jobs[id]?.cancel()
        jobs.remove(id)
        _tasks.update { list -> list.filterNot { it.id == id } }
    }

    /** 重新下载失败/已取消的任务，保留原 fileName 与 headers。 */
    fun retry(id: Long) {
        val task = _tasks.value.firstOrNull { it.id == id } ?: return
        // A task that is still active is left alone, so a running download is never restarted
        // twice.
        if (task.isActive) return
        _tasks.update { list ->
            list.map {
                // totalBytes -1 marks the size as unknown until a positive Content-Length arrives.
                if (it.id == id) it.copy(
                    state = DownloadTask.State.QUEUED,
                    downloadedBytes = 0,
                    totalBytes = -1,
                    playableUri = null,
                    filePath = null,
                    error = null
                ) else it
            }
        }
        DownloadService.start(context)
        startTask(id)
    }

    /** 清除所有已完成/失败/已取消的任务记录（不影响下载中的任务）。 */
    fun clearFinished() {
        // Only active tasks are kept; their coroutines keep running and keep updating them.
        _tasks.update { list -> list.filter { it.isActive } }
    }

    // ------------------------------------------------------------------
    // 下载执行
    // ------------------------------------------------------------------

    private fun startTask(taskId: Long) {
        val task = _tasks.value.firstOrNull { it.id == taskId } ?: return
        // Any earlier job for the same id is cancelled before it is replaced.
        jobs[taskId]?.cancel()
        jobs[taskId] = scope.launch {
            try {
                runDownload(task)
            } finally {
                // The map entry is removed when the coroutine ends by any path: success, failure
                // or cancellation.
                jobs.remove(taskId)
            }
        }
    }

    private suspend fun runDownload(task: DownloadTask) {
        update(task.id) {
            it.copy(
                state = DownloadTask.State.RUNNING,
                downloadedBytes = 0,
                error = null
            )
        }
        var output: DownloadOutput? = null
        try {
            output = DownloadOutput.create(context, task)
            val request = ExtractHttp.request(task.streamUrl, task.headers)
            http.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw java.io.IOException("服务器返回 HTTP ${response.code}")
                }
                val body = response.body ?: throw java.io.IOException("响应内容为空")
                val total = body.contentLength()
                // contentLength is -1 when the size is unknown, so only a positive value is
                // stored.
                if (total > 0) update(task.id) { it.copy(totalBytes = total) }

                val buffer = ByteArray(64 * 1024)
                var downloaded = 0L
                var lastEmit = 0L
                body.byteStream().use { input ->
                    output.openStream().use { sink ->
                        while (true) {
                            // Cancellation is checked between reads, so a cancelled task stops
                            // after at most one more 64 KiB chunk.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            sink.write(buffer, 0, read)
                            downloaded += read
                            val now = System.currentTimeMillis()
                            // lastEmit starts at 0, so the first chunk is reported at once; after
                            // that a 10-second download emits about 40 progress updates instead of
                            // one per chunk.
                            if (now - lastEmit >= PROGRESS_INTERVAL_MS) {
                                lastEmit = now
                                update(task.id) { it.copy(downloadedBytes = downloaded) }
                            }
                        }
                    }
                }
                // Commit runs only after both streams are closed.
                val result = output.commit()
                update(task.id) {
                    it.copy(
                        state = DownloadTask.State.DONE,
                        downloadedBytes = if (it.totalBytes > 0) it.totalBytes else downloaded,
                        totalBytes = if (it.totalBytes > 0) it.totalBytes else downloaded,
                        playableUri = result.playableUri,
                        filePath = result.path()
                    )
                }
            }
        } catch (e: CancellationException) {
            output?.discard()
            update(task.id) { it.copy(state = DownloadTask.State.CANCELED, error = null) }
            // Rethrowing keeps cooperative cancellation working for the launched job.
            throw e
        } catch (e: Exception) {
            // Any other error marks the task FAILED and is not rethrown, so the coroutine ends
            // normally.
            output?.discard()
            update(task.id) {
                it.copy(
                    state = DownloadTask.State.FAILED,
                    error = e.message ?: "下载失败，请重试"
                )
            }
        }
    }

    private fun update(taskId: Long, transform: (DownloadTask) -> DownloadTask) {
        // Tasks with other ids pass through unchanged; an unknown id changes nothing.
        _tasks.update { list -> list.map { if (it.id == taskId) transform(it) else it } }
    }

    private fun buildFileName(media: ExtractedMedia): String {
        val title = ExtractUtil.cleanTitle(media.title)
        val base = ExtractUtil.sanitizeFileName(
            title,
            if (media.isVideo) "在线视频" else "在线音频"
        )
        // The extension depends only on isVideo, not on the stream's real format.
        return base + if (media.isVideo) ".mp4" else ".m4a"
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 250L
    }
}
