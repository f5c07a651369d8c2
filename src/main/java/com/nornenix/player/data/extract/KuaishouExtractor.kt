/*
 * Turns a Kuaishou share link into playable media. It fetches the link only to capture the
 * redirected address, then takes a photo ID from that address or from the link itself. With that
 * ID it tries the mobile page's INIT_STATE first and the PC page's Apollo state second; either
 * parser yields a KuaishouMedia. build wraps the result in ExtractedMedia and registers its CDN
 * headers with PlaybackHeaderStore under the stream URL.
 */
package com.nornenix.player.data.extract

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 快手解析器。
 *
 *  1. 请求分享链接并记录重定向后的地址，从中解析作品 ID；
 *  2. 首选移动端 `m.gifshow.com/fw/photo/<id>` 页面里的 `window.INIT_STATE`；
 *  3. 拿不到播放地址时，降级到 PC 端 `window.__APOLLO_STATE__` 作为兜底。
 *
 * 播放所需的请求头登记到 [PlaybackHeaderStore]。
 */
class KuaishouExtractor(
    private val http: ExtractHttp = ExtractHttp,
) : StreamExtractor {

    override val platformName = "快手"

    /**
     * Both conditions must hold: text that names a Kuaishou host but contains no extractable URL
     * is rejected.
     */
    override fun supports(input: String): Boolean =
        HOST_HINTS.any { input.contains(it) } && ExtractUtil.firstUrl(input) != null

    override suspend fun extract(input: String): Result<ExtractedMedia> = runCatching {
        val shareUrl = ExtractUtil.firstUrl(input)
            ?: throw ExtractException("未找到有效的快手链接")
        // Starts as the share URL, so it is still usable for ID parsing if the redirect callback
        // never assigns a value; the fetched body itself is discarded.
        var resolvedUrl = shareUrl
        http.getString(shareUrl, PAGE_HEADERS) { resolved -> resolvedUrl = resolved }
        // The redirected address is tried first; the original link is a second chance, e.g. when
        // it already reads .../fw/photo/3xab.
        val photoId = extractPhotoId(resolvedUrl) ?: extractPhotoId(shareUrl)
            ?: throw ExtractException("无法从链接中解析作品 ID")

        // 首选：移动端页面 INIT_STATE。请求失败或解析不到时降级。
        val mobile = runCatching {
            // A failed request becomes null rather than an error, and so does a page
            // parseInitState cannot read; either way the PC fallback runs.
            http.getString(MOBILE_PAGE.format(photoId), PAGE_HEADERS)
        }.getOrNull()?.let { parseInitState(it) }

        // 兜底：PC 端 Apollo JSON。
        val media = mobile
            ?: runCatching { http.getString(PC_PAGE.format(photoId), PAGE_HEADERS) }
                .getOrNull()?.let { parsePcPage(it) }
            ?: throw ExtractException("未能获取播放地址：可能作品已删除、是图集，或平台页面已改版")
        build(resolvedUrl, photoId, media)
    }

    /** 移动端 `m.gifshow.com/fw/photo/<id>` 的 INIT_STATE → MP4 播放地址与标题。 */
    internal fun parseInitState(html: String): KuaishouMedia? {
        // Title and stream URL can each come from the state JSON or, when that is missing or lacks
        // them, from raw HTML matches.
        val state = JsStateParser.parseAssigned(html, INIT_STATE_MARKER)
        // 先在状态 JSON 里找 .mp4，找不到再直接在 HTML 里匹配
        val streamUrl = state?.let(::findMp4Url)
            ?: MP4_REGEX.find(html)?.value?.let { ExtractUtil.unescapeUrl(it) }
            ?: return null
        // Falls back from the INIT_STATE caption, to the HTML title tag, to a fixed default.
        val title = state?.let { findCaption(it) }
            ?: HTML_TITLE_REGEX.find(html)?.groupValues?.get(1)
            ?: "快手视频"
        return KuaishouMedia(title = ExtractUtil.cleanTitle(title), streamUrl = streamUrl)
    }

    /** PC 端 Apollo JSON（兜底）。 */
    internal fun parsePcPage(html: String): KuaishouMedia? {
        val apollo = JsStateParser.parseAssigned(html, APOLLO_MARKER)
        val photo = apollo?.let(::findVisionPhoto)
        // Order of preference: photoUrl, then srcNoMark, then a photoUrl match in the raw HTML.
        val streamUrl = photo?.let { JsStateParser.str(it, "photoUrl") } ?: JsStateParser.str(photo, "srcNoMark")
            ?: PC_PHOTO_URL_REGEX.find(html)?.groupValues?.get(1)
            ?: return null
        val title = photo?.let { JsStateParser.str(it, "caption") }
            ?: PC_CAPTION_REGEX.find(html)?.groupValues?.get(1)
            ?: "快手视频"
        // Missing duration stays 0; the mobile path never sets it, so its media always carries 0.
        val duration = photo?.let { JsStateParser.long(it, "duration") } ?: 0L
        return KuaishouMedia(
            title = ExtractUtil.cleanTitle(title, "快手视频"),
            streamUrl = ExtractUtil.unescapeUrl(streamUrl),
            durationMs = duration,
        )
    }

    /** 在 INIT_STATE 里挑 MP4 地址：优先 representation/adaptationSet/mainMvUrls 路径下的，否则取任意一个。 */
    private fun findMp4Url(root: JsonElement): String? {
        val strings = JsStateParser.walkStrings(root)
        // Walk order decides ties: the first .mp4 string under a representation, adaptationSet or
        // mainMvUrls path wins; any other .mp4 URL is used only when none of those exist.
        val candidate = strings.firstOrNull { (path, v) ->
            v.startsWith("http") && v.contains(".mp4") && (path.contains("representation") ||
                path.contains("adaptationSet") || path.contains("mainMvUrls"))
        }?.second ?: strings.firstOrNull { (_, v) -> v.startsWith("http") && v.contains(".mp4") }?.second
        return candidate?.let { ExtractUtil.unescapeUrl(it) }
    }

    /** INIT_STATE 里的作品标题（`caption`）。 */
    private fun findCaption(root: JsonElement): String? =
        JsStateParser.findString(root) { path, v -> path.endsWith("/caption") && v.isNotBlank() }

    /** PC Apollo：`defaultClient` 里 key 以 `VisionVideoDetailPhoto:` 开头的对象即作品。 */
    private fun findVisionPhoto(root: JsonElement): JsonObject? {
        // Without a defaultClient key, the root object itself is scanned.
        val defaultClient = JsStateParser.obj(root, "defaultClient") ?: (root as? JsonObject) ?: return null
        // The first matching key in the object's iteration order is taken.
        return defaultClient.entries.firstOrNull { (key, _) -> key.startsWith("VisionVideoDetailPhoto:") }
            ?.value as? JsonObject
    }

    private fun build(pageUrl: String, photoId: String, media: KuaishouMedia): ExtractedMedia {
        val result = ExtractedMedia(
            PC_PAGE.format(photoId),
            media.title,
            media.streamUrl,
            CDN_HEADERS,
            media.durationMs,
            true,
        )
        // The player can then find these headers by stream URL.
        PlaybackHeaderStore.registerFor(result.streamUrl, result.headers)
        return result
    }

    /** 兼容 `/fw/photo/<id>`、`/short-video/<id>`、`/photo/<id>`、`?photoId=<id>`。 */
    internal fun extractPhotoId(url: String): String? {
        // Patterns are tried in list order. The ID stops at the first character outside letters,
        // digits, underscore and dash, so "/short-video/3xab?x=1" yields "3xab" and "?photoId=9k"
        // yields "9k".
        for (re in PHOTO_ID_PATTERNS) {
            re.find(url)?.groupValues?.get(1)?.let { return it }
        }
        return null
    }

    data class KuaishouMedia(
        val title: String,
        val streamUrl: String,
        val durationMs: Long = 0L,
    )

    companion object {
        private const val INIT_STATE_MARKER = "window.INIT_STATE"
        private const val APOLLO_MARKER = "window.__APOLLO_STATE__"
        private const val PC_PAGE = "https://www.kuaishou.com/short-video/%s"
        // 移动端作品页
        private const val MOBILE_PAGE = "https://m.gifshow.com/fw/photo/%s"
        private val PAGE_HEADERS = mapOf(
            "User-Agent" to ExtractHttp.MOBILE_UA,
            "Accept-Language" to "zh-CN,zh;q=0.9",
        )
        private val CDN_HEADERS = mapOf(
            "User-Agent" to ExtractHttp.MOBILE_UA,
        )
        private val HOST_HINTS = listOf(
            "kuaishou.com", "gifshow.com", "chenzhongtech.com",
            "kuaishou.cn", "kwaicdn.com",
        )
        private val PHOTO_ID_PATTERNS = listOf(
            Regex("/fw/photo/([A-Za-z0-9_-]+)"),
            Regex("/short-video/([A-Za-z0-9_-]+)"),
            Regex("/photo/([A-Za-z0-9_-]+)"),
            Regex("[?&]photoId=([A-Za-z0-9_-]+)"),
        )
        /**
         * Stops at a quote, backslash or whitespace, so a URL embedded in a script string ends at
         * its closing quote.
         */
        private val MP4_REGEX = Regex("""https?://[^"'\\\s]+\.mp4[^"'\\\s]*""")
        private val PC_PHOTO_URL_REGEX = Regex(""""photoUrl"\s*:\s*"(https?:[^"]+?)"""")
        /**
         * The group accepts backslash escapes, so an escaped quote inside the caption does not end
         * the match.
         */
        private val PC_CAPTION_REGEX = Regex(""""caption"\s*:\s*"((?:[^"\\]|\\.)*)"""")
        /**
         * Lets the title span line breaks; the lazy group ends at the first closing title tag.
         */
        private val HTML_TITLE_REGEX = Regex("""<title[^>]*>(.*?)</title>""", RegexOption.DOT_MATCHES_ALL)
    }
}
