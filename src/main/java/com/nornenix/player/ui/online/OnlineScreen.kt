/*
 * Renders the online-media screen from two view-model flows, the UI state and the download list,
 * and redraws on every emission. The screen keeps no state of its own except the scroll position.
 * Every user action goes back either as a view-model call or through the onPlay and
 * onPlayDownloaded callbacks. The view model's reply then comes back through those same flows. A
 * LaunchedEffect keyed on the message clears it after a delay, DownloadTaskCard draws one task
 * row, and statusText builds that row's status line from the task's state.
 */
package com.nornenix.player.ui.online

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nornenix.player.data.download.DownloadTask
import com.nornenix.player.data.extract.ExtractedMedia
import com.nornenix.player.ui.icons.AppIcons
import com.nornenix.player.util.FormatUtil
import kotlinx.coroutines.delay

/**
 * 在线影音页：粘贴分享文本 / 链接 → 识别平台 → 提取直链 → 播放。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnlineScreen(
    viewModel: OnlineViewModel,
    onPlay: (ExtractedMedia) -> Unit,
    onPlayDownloaded: (DownloadTask) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // collectAsState turns the flow into Compose state, so each new UI state recomposes the whole
    // screen from the top.
    val state by viewModel.uiState.collectAsState()
    val downloads by viewModel.downloads.collectAsState()
    // Both flags are merged so that both buttons disable while either operation runs, which keeps
    // a second extraction or download from starting alongside the first.
    val busy = state.loading || state.preparingDownload

    // 公告类消息几秒后自动消失
    LaunchedEffect(state.message) {
        // Because the effect is keyed on the message, a new message cancels the pending timer and
        // starts a fresh one, so each message stays for the full 3500 ms; a null message starts
        // nothing.
        if (state.message != null) {
            delay(3500)
            viewModel.consumeMessage()
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = { TopAppBar(title = { Text("在线影音") }) }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            // The field shows only what the view model holds: edits go through updateInput, and
            // the value comes back from state, so the view model can rewrite or clear the text.
            OutlinedTextField(
                value = state.input,
                onValueChange = viewModel::updateInput,
                label = { Text("分享文字 / 链接") },
                placeholder = {
                    Text(
                        "例：【XXX的单曲 发现好音乐】http://163cn.tv/xxxxx   复制此消息…\n" +
                            "或视频分享文本：【XXX的视频】抖音链接: https://v.douyin.com/xxxx…"
                    )
                },
                minLines = 4,
                maxLines = 8,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(16.dp))

            // 主按钮行：解析并播放 + 下载
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // onPlay is handed to extractAndPlay rather than called here, so the view model
                // decides whether and when playback starts; blank input or either busy flag
                // disables the button.
                Button(
                    onClick = { viewModel.extractAndPlay(onPlay) },
                    enabled = !busy && state.input.isNotBlank(),
                    modifier = Modifier.weight(1f)
                ) {
                    // The spinner replaces the icon only for this button's own operation; during a
                    // download preparation this button keeps its icon and is simply disabled.
                    if (state.loading) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(16.dp)
                        )
                    } else {
                        Icon(
                            imageVector = AppIcons.play,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    Spacer(Modifier.size(8.dp))
                    Text(if (state.loading) "解析中…" else "解析并播放")
                }
                // Nothing is returned to the screen from extractAndDownload; its outcome shows up
                // later as a message, an error or a new entry in the downloads list.
                OutlinedButton(
                    onClick = { viewModel.extractAndDownload() },
                    enabled = !busy && state.input.isNotBlank(),
                    modifier = Modifier.weight(1f)
                ) {
                    if (state.preparingDownload) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(16.dp)
                        )
                    } else {
                        Icon(
                            imageVector = AppIcons.download,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    Spacer(Modifier.size(8.dp))
                    Text(
                        when {
                            state.preparingDownload -> "准备下载…"
                            else -> "下载到本地"
                        }
                    )
                }
            }

            // 提示消息（比如已加入下载队列）
            state.message?.let { msg ->
                Spacer(Modifier.height(12.dp))
                // The card stays until the effect above calls consumeMessage or the state
                // otherwise sets message to null.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer
                    )
                ) {
                    Text(
                        text = msg,
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(12.dp)
                    )
                }
            }

            // 错误信息
            state.error?.let { err ->
                Spacer(Modifier.height(12.dp))
                // Unlike the message, the error has no timer here, so it stays until the view
                // model clears it; the error and message cards can appear together.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Text(
                        text = err,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(12.dp)
                    )
                }
            }

            // 上次解析结果卡片
            state.lastExtracted?.let { media ->
                Spacer(Modifier.height(16.dp))
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        // With softWrap off, the title breaks only at its own line breaks, and
                        // maxLines 2 with Ellipsis cuts off anything longer; a blank title shows a
                        // placeholder instead.
                        Text(
                            text = media.title.ifBlank { "(无标题)" },
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                        Spacer(Modifier.height(4.dp))
                        // Each optional section ends with its own newline, and the fixed CDN line
                        // is appended last without one, so the text never ends on an empty line.
                        val meta = buildString {
                            // The ID line is skipped when the effective content ID is blank;
                            // "netease" gets one label and every other platform ID gets the other.
                            val contentId = media.effectiveContentId()
                            if (contentId.isNotBlank()) {
                                append(if (media.platformId == "netease") "网易云 ID: " else "抖音 ID: ")
                                append(contentId)
                                append("\n")
                            }
                            // The let block ends with append, which returns the non-null builder,
                            // so the run branch runs only when videoQuality is null; the merged
                            // marker needs a non-empty videoCdnUrls list.
                            media.videoQuality?.let {
                                append("视频：")
                                append(it.label)
                                if (!media.videoCdnUrls.isNullOrEmpty()) {
                                    append("（已合流）")
                                }
                                append("\n")
                            } ?: run {
                                media.quality?.let {
                                    append("音质：")
                                    append(it.label)
                                    append("\n")
                                }
                                // This note is reached only without a video quality, and only for
                                // "douyin" or "tiktok" media whose musicId is null or blank.
                                val pid = media.platformId
                                if ((pid == "douyin" || pid == "tiktok") &&
                                    media.musicId.isNullOrBlank()
                                ) {
                                    append("音源：纯音频 / 图集\n")
                                }
                            }
                            // The audio line appears only when videoCdnUrls is non-empty, so an
                            // audio quality on a result without video CDN URLs adds nothing.
                            media.audioQuality?.let {
                                if (media.videoCdnUrls?.isNotEmpty() == true) {
                                    append("音频：")
                                    append(it.label)
                                    append("\n")
                                }
                            }
                            media.codec?.let {
                                append("编码：")
                                append(it)
                                append("\n")
                            }
                            // A null size counts as 0, so null, zero and negative sizes all skip
                            // the size line.
                            if ((media.fileSize ?: 0L) > 0) {
                                append("大小：")
                                append(FormatUtil.formatSize(media.fileSize!!))
                                append("\n")
                            }
                            if (media.hasRiskControlWarning) {
                                append("⚠ 服务器触发风控，链接可能短时间后失效。\n")
                            }
                            // This line is appended for every result, whatever the media carries.
                            append("直链：2 条 CDN （已自动 failover）")
                        }
                        Text(
                            text = meta,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // 下载任务列表（可在这里查看进度、播放、删除）
            if (downloads.isNotEmpty()) {
                // The whole download section, divider included, is drawn only when at least one
                // task exists.
                Spacer(Modifier.height(20.dp))
                HorizontalDivider()
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "下载任务（${downloads.size}）",
                        style = MaterialTheme.typography.titleSmall
                    )
                    Spacer(Modifier.weight(1f))
                    // The clear button appears once any task is not active; for example, three
                    // tasks with one FAILED and two RUNNING still show it.
                    if (downloads.any { !it.isActive }) {
                        TextButton(onClick = { viewModel.clearFinishedDownloads() }) {
                            Text("清理已完成/失败")
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Each lambda captures its own task.id, so the view-model calls act on that task
                // even if the list is reordered; play hands over the whole task object.
                downloads.forEach { task ->
                    DownloadTaskCard(
                        task = task,
                        onCancel = { viewModel.cancelDownload(task.id) },
                        onRemove = { viewModel.removeDownload(task.id) },
                        onRetry = { viewModel.retryDownload(task.id) },
                        onPlay = { onPlayDownloaded(task) }
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }

            // The notes block is drawn on every screen state, below everything else.
            Spacer(Modifier.height(20.dp))
            Text(
                text = "说明：\n" +
                    "· 下载的文件保存在相册 / 音乐对应目录「播放器」下，媒体库页面可直接看到；\n" +
                    "· 解析结果带有平台时效，一段时间后失效属正常现象；\n" +
                    "· YouTube 的高清画质是音视频分离流，下载的是 360p 带声音的完整文件。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Draws one download row. Only a finished task responds to a tap, the trailing buttons depend on
 * the task's state, and a progress bar is shown while the task is active. Actions go out only
 * through the callbacks passed in.
 */
@Composable
private fun DownloadTaskCard(
    task: DownloadTask,
    onCancel: () -> Unit,
    onRemove: () -> Unit,
    onRetry: () -> Unit,
    onPlay: () -> Unit
) {
    // Only DONE tasks are clickable; otherwise an empty Modifier is chained so the card gets no
    // click handling or ripple at all.
    val clickable = task.state == DownloadTask.State.DONE
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (clickable) Modifier.clickable(onClick = onPlay) else Modifier)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The leading icon depends only on isVideo, not on the task's state.
                Icon(
                    imageVector = if (task.isVideo) AppIcons.movie else AppIcons.musicNote,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.size(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = task.title,
                        // 单行 + 省略号
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(2.dp))
                    // FAILED status text uses the error colour; two lines with an ellipsis leave
                    // room for longer failure reasons.
                    Text(
                        text = statusText(task),
                        color = if (task.state == DownloadTask.State.FAILED)
                            MaterialTheme.colorScheme.error
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant,
                        // 最多两行，超出用省略号
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.size(8.dp))
                // QUEUED and RUNNING offer cancel, FAILED offers retry and remove, and the else
                // branch gives DONE and CANCELED a remove button only.
                when (task.state) {
                    DownloadTask.State.QUEUED, DownloadTask.State.RUNNING ->
                        IconButton(onClick = onCancel) {
                            Icon(AppIcons.close, contentDescription = "取消")
                        }
                    DownloadTask.State.FAILED ->
                        Row {
                            TextButton(onClick = onRetry) { Text("重试") }
                            IconButton(onClick = onRemove) {
                                Icon(AppIcons.close, contentDescription = "移除")
                            }
                        }
                    else ->
                        IconButton(onClick = onRemove) {
                            Icon(AppIcons.close, contentDescription = "移除")
                        }
                }
            }
            // The bar follows isActive, not a fixed list of states. A known total gives a bar that
            // tracks progress, and progress is passed as a lambda so it is read at draw time.
            // Otherwise the bar runs without a set progress.
            if (task.isActive) {
                Spacer(Modifier.height(8.dp))
                if (task.hasKnownTotal) {
                    // 已知总大小 → 确定进度条
                    LinearProgressIndicator(
                        progress = { task.progress },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // 总大小未知 → 不确定进度条
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * The when is an expression with no else, so it must cover every State; adding a new state means
 * adding a branch here.
 */
private fun statusText(task: DownloadTask): String = when (task.state) {
    DownloadTask.State.QUEUED -> "${task.platform} · 等待下载"
    DownloadTask.State.RUNNING -> {
        // Progress is truncated by toInt: 0.456 becomes 45 and shows as "（45%）". With an unknown
        // total, both the percentage and the total are left out.
        val pct = if (task.hasKnownTotal) "（${(task.progress * 100).toInt()}%）" else ""
        val sizeStr = if (task.hasKnownTotal)
            "${FormatUtil.formatSize(task.downloadedBytes)} / ${FormatUtil.formatSize(task.totalBytes)}"
        else
            "已下载 ${FormatUtil.formatSize(task.downloadedBytes)}"
        "${task.platform} · 下载中 $sizeStr$pct"
    }
    DownloadTask.State.DONE ->
        "已保存：${task.filePath ?: task.fileName}（点击播放）"
    DownloadTask.State.FAILED ->
        "下载失败：${task.error ?: "未知原因"}"
    DownloadTask.State.CANCELED -> "已取消"
}
