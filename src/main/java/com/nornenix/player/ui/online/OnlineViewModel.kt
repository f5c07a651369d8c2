/*
 * Takes the user's pasted link or share text and extracts it, either for immediate playback or for
 * queuing in the download repository. The input, progress flags, last result, error and a one-shot
 * message all live in one state flow. Both actions check and set the loading or preparingDownload
 * flag, so only one extraction runs at a time. Download listing and management calls pass straight
 * through to the repository.
 */
package com.nornenix.player.ui.online

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nornenix.player.data.download.DownloadRepository
import com.nornenix.player.data.download.DownloadTask
import com.nornenix.player.data.extract.ExtractedMedia
import com.nornenix.player.data.extract.ExtractorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OnlineViewModel(
    private val extractorManager: ExtractorManager,
    private val downloadRepository: DownloadRepository,
) : ViewModel() {

    data class OnlineUiState(
        val input: String = "",
        val loading: Boolean = false,
        val preparingDownload: Boolean = false,
        val error: String? = null,
        val lastExtracted: ExtractedMedia? = null,
        val message: String? = null,
    )

    private val _uiState = MutableStateFlow(OnlineUiState())
    val uiState: StateFlow<OnlineUiState> = _uiState.asStateFlow()

    val downloads: StateFlow<List<DownloadTask>> = downloadRepository.tasks
    val supportedPlatforms: List<String> = extractorManager.supportedPlatforms

    fun updateInput(text: String) {
        // Clearing the error on every edit removes a stale error as soon as the user types again.
        _uiState.value = _uiState.value.copy(input = text, error = null)
    }

    fun extractAndPlay(onPlay: (ExtractedMedia) -> Unit) {
        // Trimming means input made only of whitespace, such as "  ", counts as empty and gets the
        // error without launching anything.
        val text = _uiState.value.input.trim()
        if (text.isEmpty()) {
            _uiState.value = _uiState.value.copy(error = "请先粘贴视频链接或分享文本")
            return
        }
        // This check comes after the empty-input check, so empty input still shows its error while
        // a job is running. A second tap during any extraction is ignored.
        if (_uiState.value.loading || _uiState.value.preparingDownload) return

        // The flag is set synchronously before the launch, so a quick second call already sees it.
        _uiState.value = _uiState.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val result = extractorManager.extract(text)
            result.onSuccess { media ->
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    lastExtracted = media,
                )
                // The callback runs inside the coroutine after the state update, and only on
                // success.
                onPlay(media)
            }.onFailure { t ->
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = t.message ?: "解析失败，请稍后重试",
                )
            }
        }
    }

    fun extractAndDownload() {
        val text = _uiState.value.input.trim()
        if (text.isEmpty()) {
            _uiState.value = _uiState.value.copy(error = "请先粘贴视频链接或分享文本")
            return
        }
        if (_uiState.value.preparingDownload || _uiState.value.loading) return

        _uiState.value = _uiState.value.copy(preparingDownload = true, error = null)
        viewModelScope.launch {
            // The platform name is looked up before extraction and falls back to a fixed label
            // when no extractor matches.
            val platform = extractorManager.findExtractor(text)?.platformName ?: "在线"
            val result = extractorManager.extract(text)
            result.onSuccess { media ->
                downloadRepository.enqueue(media, platform)
                // The message stays set until consumeMessage clears it.
                _uiState.value = _uiState.value.copy(
                    preparingDownload = false,
                    lastExtracted = media,
                    message = "已开始下载：${media.title}",
                )
            }.onFailure { t ->
                _uiState.value = _uiState.value.copy(
                    preparingDownload = false,
                    error = t.message ?: "解析失败，请稍后重试",
                )
            }
        }
    }

    fun cancelDownload(id: Long) {
        downloadRepository.cancel(id)
    }

    fun retryDownload(id: Long) {
        downloadRepository.retry(id)
    }

    fun removeDownload(id: Long) {
        downloadRepository.remove(id)
    }

    fun clearFinishedDownloads() {
        downloadRepository.clearFinished()
    }

    /**
     * Call this after the message has been shown so it is not shown again.
     */
    fun consumeMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }
}
