/*
 * Recognizes WeChat Channels links by substring and always answers extract with a failed Result
 * carrying UNSUPPORTED_MESSAGE. The user sees the save-to-album instructions instead of a stream.
 */
package com.nornenix.player.data.extract

/**
 * 微信视频号（channels.weixin.qq.com / sph）。只识别链接，提取总是失败，
 * 并给出在微信里保存到相册的替代路径。
 */
class WechatChannelsExtractor(
    private val http: ExtractHttp = ExtractHttp
) : StreamExtractor {

    override val platformName: String = "微信视频号"

    /**
     * A plain substring test, so a hint anywhere in the text is claimed, with or without a scheme.
     */
    override fun supports(input: String): Boolean =
        LINK_HINTS.any { input.contains(it) }

    override suspend fun extract(input: String): Result<ExtractedMedia> {
        return Result.failure(ExtractException(UNSUPPORTED_MESSAGE))
    }

    companion object {
        const val UNSUPPORTED_MESSAGE =
            "微信视频号暂不支持在线下载：微信没有开放网页直链，视频地址需要在微信 App 内解密，网页端只能取到标题和封面。" +
            "请在微信里打开该视频，点右下角「···」→「保存到相册」，之后就能在「媒体库」里播放了。"

        private val LINK_HINTS = listOf(
            "weixin.qq.com/sph/",
            "channels.weixin.qq.com",
            "finder.video.qq.com"
        )
    }
}
