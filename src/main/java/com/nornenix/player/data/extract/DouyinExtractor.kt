/*
 * Resolves share text or a link into a direct video stream. It takes the first URL, reads a
 * numeric work id from it or from where the short link redirects, then fetches mobile share pages
 * up to four times, alternating between two hosts with growing pauses. Each page's embedded JSON
 * state is parsed, the first video item is located, and its play URL is taken, with a whole-tree
 * search as fallback. The result holds the page URL, title, a playwm-free stream URL, CDN headers
 * and duration, and its headers are registered under the stream URL before returning.
 */
package com.nornenix.player.data.extract

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * 抖音解析：视频直链。
 *
 * 从移动端分享页中的 `RENDER_DATA` / `window._ROUTER_DATA` 取出作品数据，
 * 解析 `item_list[0].video.play_addr.url_list`；去水印将 `playwm` 换 `play`。
 */
class DouyinExtractor(
    private val http: ExtractHttp = ExtractHttp,
) : StreamExtractor {
    override val platformName = "抖音"
    private val json = Json { ignoreUnknownKeys = true }

    override fun supports(input: String): Boolean {
        // Cheap substring gate. Hosts like iesdouyin.com also pass, because "douyin.com" is a
        // substring of that name.
        if ("douyin.com" !in input) return false
        if (SHORT_LINK_REGEX.containsMatchIn(input) || PAGE_LINK_REGEX.containsMatchIn(input)) return true
        return AWEME_ID_PATTERNS.any { it.containsMatchIn(input) }
    }

    override suspend fun extract(input: String): Result<ExtractedMedia> = runCatching {
        val shareUrl = ExtractUtil.firstUrl(input) ?: throw ExtractException("未找到有效的抖音链接")
        // 有些页面可以直接从链接中取到 aweme_id；若不能，跟随短链取最终跳转地址再试。
        val awemeId = extractAwemeId(shareUrl) ?: run {
            var finalUrl = shareUrl
            // The request is made only so the redirect callback can record the landing URL. Any
            // error is swallowed, so finalUrl stays shareUrl. Example: a v.douyin.com short link
            // with no id redirects to .../share/video/123/, which yields 123.
            runCatching { http.getString(shareUrl, PAGE_HEADERS) { finalUrl = it } }
            extractAwemeId(finalUrl) // 最终落地 URL，或原链 URL
        } ?: throw ExtractException("无法从链接中解析抖音作品 ID")

        // 用页数轮询既能兜住某个端点的短暂 miss，也给第二套端点留出重试次数。
        for (i in 0 until PAGE_ATTEMPTS) {
            // The pause grows linearly: none before attempt 0, then 700, 1400 and 2100 ms before
            // attempts 1 to 3.
            if (i > 0) delay(RETRY_DELAY_MS * i)
            // 交替尝试 m.douyin→iesdouyin，尽量覆盖不同页面形态。
            val sharePageUrl = SHARE_PAGES[i % SHARE_PAGES.size].format(awemeId)
            // This call is not caught inside the loop. If it throws, runCatching ends all
            // remaining attempts instead of moving to the next host.
            val html = http.getString(sharePageUrl, PAGE_HEADERS)

            // Either continue skips to the next attempt, which also switches to the other host.
            val root = extractRenderData(html) ?: continue
            val item = findVideoItem(root) ?: continue

            // 策略 1（精准）：item_list[0].video.play_addr.url_list → 本作品主视频直链
            val primaryUrl = findItemPlayUrl(item)
                // 策略 2（整树兜底）：收集全部 play_addr，首个即可
                ?: collectPlayUrls(root).firstOrNull()
                ?: throw ExtractException("未能获取播放地址：可能视频已删除、仅好友可见，或链接打不开")
            // The first usable page ends the loop. Duration comes from video.duration, else the
            // first positive "duration" anywhere in the tree, else 0.
            return@runCatching ExtractedMedia(
                pageUrl = "https://www.douyin.com/video/$awemeId",
                title = ExtractUtil.cleanTitle(JsStateParser.str(item, "desc") ?: findFirstText(root, "desc") ?: "", "抖音视频"),
                streamUrl = toNoWatermarkUrl(ExtractUtil.unescapeUrl(primaryUrl)),
                headers = CDN_HEADERS,
                durationMs = (JsStateParser.long(JsStateParser.obj(item, "video"), "duration")
                    ?: findFirstLong(root, "duration") ?: 0L),
            ).also { PlaybackHeaderStore.registerFor(it.streamUrl, it.headers) }
        }
        // Reached only when none of the four pages produced a parsable state with a video item.
        throw ExtractException(
            "抖音页面数据解析失败：平台可能已改版，或本次请求被风控。" +
                "可稍后重试，或换一个网络（如切换 Wi-Fi / 流量）再来",
        )
    }

    /** 提取 RENDER_DATA / _ROUTER_DATA JSON。 */
    internal fun extractRenderData(html: String): JsonElement? {
        // The RENDER_DATA script body is URL-encoded JSON. If decoding fails or parsing yields
        // null, the code falls through to the _ROUTER_DATA assignment.
        RENDER_DATA_REGEX.find(html)?.let { match ->
            runCatching { URLDecoder.decode(match.groupValues[1], StandardCharsets.UTF_8.name()) }
                .getOrNull()
                ?.let { JsStateParser.parse(it)?.let { parsed -> return parsed } }
        }
        return JsStateParser.parseAssigned(html, ROUTER_DATA_MARKER)
    }

    /** 在 `_ROUTER_DATA` 中定位 `loaderData.*.videoInfoRes.item_list[0]`。 */
    internal fun findVideoItem(root: JsonElement): JsonObject? {
        val rootObject = root as? JsonObject ?: return null
        // Without a loaderData object, the root's own values are scanned instead.
        val loaderData = rootObject["loaderData"] as? JsonObject ?: rootObject
        // The first entry, in map order, whose item_list starts with an object wins. Entries with
        // an empty list or a non-object first element are passed over.
        loaderData.values.forEach { pageData ->
            val videoInfoRes = JsStateParser.obj(pageData, "videoInfoRes") ?: return@forEach
            val item = JsStateParser.array(videoInfoRes, "item_list")?.firstOrNull() as? JsonObject
            if (item != null) return item
        }
        return null
    }

    /** item_list[0].video.play_addr.url_list 中首个地址。 */
    internal fun findItemPlayUrl(item: JsonObject): String? =
        JsStateParser.obj(JsStateParser.obj(item, "video"), "play_addr")
            ?.let { JsStateParser.array(it, "url_list") }
            ?.firstNotNullOfOrNull { (it as? JsonPrimitive)?.contentOrNull }

    /** 整树遍历，收集所有 `play_addr.url_list` 中的地址（兜底，命中点不同时用）。 */
    internal fun findPlayUrls(element: JsonElement, out: MutableList<String>) {
        // Pre-order traversal: an object's own url_list entries are added before those of its
        // children, so outer play_addr URLs come first. Non-primitive list entries are dropped by
        // runCatching.
        when (element) {
            is JsonObject -> {
                (element["play_addr"] as? JsonObject)?.let { play ->
                    (play["url_list"] as? JsonArray)?.forEach { url ->
                        runCatching { url.jsonPrimitive.content }.getOrNull()?.let { out.add(it) }
                    }
                }
                element.values.forEach { findPlayUrls(it, out) }
            }
            is JsonArray -> element.forEach { findPlayUrls(it, out) }
            else -> Unit
        }
    }

    internal fun collectPlayUrls(root: JsonElement): List<String> =
        buildList { findPlayUrls(root, this) }

    /**
     * Returns the first non-blank primitive value for key in pre-order. If the value is an object
     * or array, the search descends into it like any other child.
     */
    internal fun findFirstText(element: JsonElement, key: String): String? {
        when (element) {
            is JsonObject -> {
                element[key]?.let { value -> runCatching { value.jsonPrimitive.content }.getOrNull() }
                    ?.takeIf { it.isNotBlank() }?.let { return it }
                element.values.firstNotNullOfOrNull { findFirstText(it, key) }?.let { return it }
            }
            is JsonArray -> element.firstNotNullOfOrNull { findFirstText(it, key) }?.let { return it }
            else -> Unit
        }
        return null
    }

    /**
     * Same search as findFirstText, but the value must parse to a positive Long. Numeric strings
     * such as "15000" count, while "0" and non-numeric values are skipped.
     */
    internal fun findFirstLong(element: JsonElement, key: String): Long? {
        when (element) {
            is JsonObject -> {
                element[key]?.let { value -> runCatching { value.jsonPrimitive.content.toLong() }.getOrNull() }
                    ?.takeIf { it > 0L }?.let { return it }
                element.values.firstNotNullOfOrNull { findFirstLong(it, key) }?.let { return it }
            }
            is JsonArray -> element.firstNotNullOfOrNull { findFirstLong(it, key) }?.let { return it }
            else -> Unit
        }
        return null
    }

    /** 去水印：playwm→play。 */
    internal fun toNoWatermarkUrl(url: String): String =
        url.replace("/playwm/", "/play/").replace("/playwm?", "/play?")

    internal fun extractAwemeId(url: String): String? =
        AWEME_ID_PATTERNS.firstNotNullOfOrNull { it.find(url)?.groupValues?.get(1) }

    companion object {
        /**
         * With two share hosts, four attempts try each host twice.
         */
        private const val PAGE_ATTEMPTS = 4
        private const val RETRY_DELAY_MS = 700L
        // 移动端分享页，按尝试次数轮换。
        private val SHARE_PAGES = listOf(
            "https://m.douyin.com/share/video/%s",
            "https://www.iesdouyin.com/share/video/%s/",
        )
        private val PAGE_HEADERS = mapOf(
            "User-Agent" to ExtractHttp.MOBILE_UA,
            "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
            "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8",
        )
        /**
         * The stream request sends only the mobile User-Agent, without the page's Accept headers.
         */
        private val CDN_HEADERS = mapOf(
            "User-Agent" to ExtractHttp.MOBILE_UA,
        )

        /**
         * Used only as a match test in supports. A short link carries no id, so extract must
         * follow its redirect.
         */
        private val SHORT_LINK_REGEX = Regex("""https?://v\.douyin\.com/[A-Za-z0-9]+/?""")
        private val PAGE_LINK_REGEX = Regex("""https?://(?:www\.)?(?:douyin|iesdouyin)\.com/(?:video|share/video|share/note)/(\d+)""")
        private val AWEME_ID_PATTERNS = listOf(
            Regex("""/share/video/(\d+)"""),
            Regex("""/share/note/(\d+)"""),
            Regex("""/video/(\d+)"""),
            Regex("""/note/(\d+)"""),
            Regex("""[?&]modal_id=(\d+)"""),
            Regex("""[?&]aweme_id=(\d+)"""),
            Regex("""[?&]item_ids=(\d+)"""),
        )
        /**
         * The captured body cannot contain '<', which fits URL-encoded content.
         */
        private val RENDER_DATA_REGEX = Regex("""<script[^>]*id="RENDER_DATA"[^>]*>([^<]+)</script>""")
        private const val ROUTER_DATA_MARKER = "window._ROUTER_DATA"
    }
}
