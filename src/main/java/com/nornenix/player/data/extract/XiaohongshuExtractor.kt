/*
 * Turns a Xiaohongshu share text into playable media. extract takes the first URL, fetches the
 * page while tracking redirects, rejects profile and error landing pages, and then parses the
 * inline state JSON. findNote locates the note object, and collectVideoUrls flattens its codec
 * streams in CODEC_KEYS order; the first entry wins. When no stream is found, fallbackStreamUrl
 * scans the raw HTML instead. build registers CDN_HEADERS for the chosen URL in
 * PlaybackHeaderStore, so every successful result already has its headers registered, while
 * failures surface as ExtractException inside the Result.
 */
package com.nornenix.player.data.extract

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 小红书（xiaohongshu.com / xhslink.com）视频提取器。
 *
 * 分享链接需要跟随重定向才能拿到真实的 `xiaohongshu.com/explore/<note_id>`
 * （或 `/discovery/item/<note_id>`）页面——跟随回调里会记下落点。
 *
 * 页面 SSR 把 `window.__INITIAL_STATE__` 填进 HTML，`note.noteDetailMap[note_id].note.video.media.stream`
 * 里按 codec（h264/h265/h266/av1）列出视频流，取其中的 `masterUrl` / `backupUrls` 即可；
 * 取不到时再从 meta 标签或全文兜底。播放地址连同 CDN header 一起注册到 PlaybackHeaderStore。
 */
class XiaohongshuExtractor(
    private val http: ExtractHttp = ExtractHttp,
) : StreamExtractor {

    override val platformName: String = "小红书"

    override fun supports(input: String): Boolean = LINK_REGEX.containsMatchIn(input)

    override suspend fun extract(input: String): Result<ExtractedMedia> = runCatching {
        // Trailing punctuation that sticks to links pasted from share text is stripped, so
        // "…/abc）" becomes "…/abc".
        val raw = ExtractUtil.firstUrl(input)
            ?.trimEnd('，', '。', '；', '、', '）', ')', ',')
            ?: throw ExtractException("未找到有效的小红书链接")

        // 重定向回调记下最终落点地址。
        var lastUrl = raw
        // The callback overwrites lastUrl on each redirect, and landed snapshots it only after
        // getString returns.
        val html = http.getString(raw, PAGE_HEADERS) { lastUrl = it }
        val landed = lastUrl

        // Both checks inspect landed rather than raw, because short links reveal their target only
        // after redirecting.
        if ("/user/profile/" in landed) {
            throw ExtractException(
                "这是小红书用户主页链接，请在 App 里打开具体一条笔记后「分享 → 复制链接」",
            )
        }
        if ("/website-login/error" in landed || "/404" in landed) {
            throw ExtractException(
                "笔记打不开：可能已删除 / 仅自己可见，或分享链接已过期。请在 App 里重新「分享 → 复制链接」再试",
            )
        }

        // This is null when the landed path matches neither note form; findNote then falls back to
        // the first entry, and canonicalPageUrl only drops the query.
        val urlNoteId = NOTE_ID_REGEX.find(landed)?.groupValues?.get(1)

        // Without inline state, root is null, findNote returns null, and collectVideoUrls yields
        // an empty list, so the HTML fallback decides.
        val stateJson = JsStateParser.extractByRegex(html, INITIAL_STATE_REGEX)
        val root = stateJson?.let { JsStateParser.parse(it) }

        val note = findNote(root, urlNoteId)

        // 依次取笔记标题、描述、meta 标题、<title>，用第一个非空的。
        val title = ExtractUtil.cleanTitle(
            listOfNotNull(
                JsStateParser.str(note, "title"),
                JsStateParser.str(note, "desc"),
                META_TITLE_REGEX.find(html)?.groupValues?.get(1),
                HTML_TITLE_REGEX.find(html)?.groupValues?.get(1)?.substringBefore(" - "),
            ).firstOrNull { it.isNotBlank() } ?: "",
            fallback = "小红书视频",
        )

        val streams = collectVideoUrls(note)
        if (streams.isEmpty()) {
            // 没拿到视频流：兜底再从 meta / 全文找视频地址。
            val fallback = fallbackStreamUrl(html) ?: throw ExtractException(
                "该笔记是图文笔记，没有视频可下载。请换一条视频笔记的分享链接",
            )
            // The fallback URL carries no duration information, so 0 is passed.
            return@runCatching build(canonicalPageUrl(landed, urlNoteId), title, fallback, 0L)
        }

        // Within each item the master comes before its backups, but a backup can lead when the
        // master is blank. For example, {h264:[{backupUrls:[B]}],
        // h265:[{masterUrl:A,duration:9000}]} gives [B(0), A(9000)], so B is chosen with duration
        // 0.
        val best = streams.first()
        build(canonicalPageUrl(landed, urlNoteId), title, best.url, best.durationMs)
    }

    /**
     * 从 `__INITIAL_STATE__` 解析出的 root JSON 里取目标 note 节点。
     * 路由：`note.noteDetailMap[<noteId>].note`。带 noteId 时精确命中，命不中再取 map 里第一个带 note 的项兜底。
     */
    internal fun findNote(root: JsonElement?, noteId: String?): JsonObject? {
        val map = JsStateParser.obj(JsStateParser.obj(root, "note"), "noteDetailMap") ?: return null
        if (noteId != null) {
            // If the exact entry has no note object, control falls through to the scan below
            // instead of failing.
            JsStateParser.obj(map[noteId], "note")?.let { return it }
        }
        // 兜底：取 map 里第一个带 note 的项
        for (value in map.values) {
            val note = JsStateParser.obj(value, "note")
            if (note != null) return note
        }
        return null
    }

    /**
     * 收集候选流，按 codec 顺序 h264 > h265 > h266 > av1 依次收集
     * 每项的主地址 `masterUrl`（带时长）与备份地址 `backupUrls`。
     */
    internal fun collectVideoUrls(note: JsonObject?): List<VideoStream> {
        // A missing video, media or stream level yields an empty list, which sends extract to the
        // HTML fallback.
        val stream = JsStateParser.obj(JsStateParser.obj(JsStateParser.obj(note, "video"), "media"), "stream")
            ?: return emptyList()
        val out = mutableListOf<VideoStream>()
        for (codec in CODEC_KEYS) {
            val arr = stream[codec] as? JsonArray ?: continue
            for (item in arr) {
                val entry = item as? JsonObject ?: continue
                val master = (entry["masterUrl"] as? JsonPrimitive)?.contentOrNull
                // Only master URLs carry the duration; backup URLs are recorded with 0.
                if (!master.isNullOrBlank()) out += VideoStream(ExtractUtil.unescapeUrl(master), JsStateParser.long(entry, "duration") ?: 0L)
                (entry["backupUrls"] as? JsonArray)?.forEach { b ->
                    (b as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }?.let {
                        out += VideoStream(ExtractUtil.unescapeUrl(it), 0L)
                    }
                }
            }
        }
        return out
    }

    /** 全文扫页面找首条 `og:video` 或 sns-video url，作为兜底。 */
    internal fun fallbackStreamUrl(html: String): String? {
        // A meta video tag takes precedence over the CDN scan, and both results are unescaped.
        META_VIDEO_REGEX.find(html)?.groupValues?.get(1)?.let { return ExtractUtil.unescapeUrl(it) }
        // The whole match is used because SNSCDN_REGEX has no capture group.
        return SNSCDN_REGEX.find(html)?.value?.let { ExtractUtil.unescapeUrl(it) }
    }

    /** 给播放地址注册运行时 header（注册表中介模式，见 PlaybackHeaderStore）。 */
    private fun build(pageUrl: String, title: String, streamUrl: String, durationMs: Long): ExtractedMedia =
        ExtractedMedia(
            pageUrl = pageUrl,
            title = title,
            streamUrl = streamUrl,
            headers = CDN_HEADERS,
            durationMs = durationMs,
            true,
        ).also { PlaybackHeaderStore.registerFor(it.streamUrl, it.headers) }

    /** 规范化页面地址：有 noteId 时只保留 /explore/<noteId>，否则去掉查询参数。 */
    private fun canonicalPageUrl(landed: String, urlNoteId: String?): String =
        if (urlNoteId != null) "https://www.xiaohongshu.com/explore/$urlNoteId"
        else landed.substringBefore("?")

    /** 一条候选播放地址 + 该流的时长（毫秒）。 */
    internal data class VideoStream(val url: String, val durationMs: Long = 0L)

    companion object {
        // 落点请求模仿桌面 Chrome。
        private val PAGE_HEADERS = mapOf(
            "User-Agent" to ExtractHttp.BROWSER_UA,
            "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8",
            "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8",
            "Upgrade-Insecure-Requests" to "1",
        )

        // 播放 CDN 请求头：桌面浏览器 UA。
        private val CDN_HEADERS = mapOf(
            "User-Agent" to ExtractHttp.BROWSER_UA,
        )

        // The list order is the preference order that collectVideoUrls uses when filling its
        // result.
        private val CODEC_KEYS = listOf("h264", "h265", "h266", "av1")

        // 匹配 xhslink.com（App 跳转短链）与 xiaohongshu.com（可带 www.）链接，遇到空白、汉字、引号或中文标点即止。
        internal val LINK_REGEX = Regex(
            """https?://(?:www\.)?(?:xhslink\.com|xiaohongshu\.com)/[^\s一-鿿"'<>）,，。]*""",
        )

        // 路径段可能是两种形态：/explore/<noteId> 或 /discovery/item/<noteId>。note id 是 24 位十六进制。
        private val NOTE_ID_REGEX = Regex("""/(?:explore|discovery/item)/([0-9a-fA-F]{24})""")

        // SSR 内联状态：`window.__INITIAL_STATE__ = {...}</script>`，匹配到 `</script>` 为止。
        private val INITIAL_STATE_REGEX = Regex(
            """window\.__INITIAL_STATE__\s*=\s*(\{.*?\})\s*</script>""",
            RegexOption.DOT_MATCHES_ALL,
        )

        // This captures content only when the property or name attribute appears before content in
        // the tag.
        private val META_VIDEO_REGEX = Regex(
            """<meta[^>]+(?:property|name)=["'](?:og:video|og:video:url|twitter:player:stream)["'][^>]+content=["']([^"']+)""",
            RegexOption.IGNORE_CASE,
        )

        private val META_TITLE_REGEX = Regex(
            """<meta[^>]+(?:property|name)=["'](?:og:title|title)["'][^>]+content=["']([^"']*)""",
            RegexOption.IGNORE_CASE,
        )

        // This is non-greedy and takes the first title element, possibly spanning lines.
        private val HTML_TITLE_REGEX = Regex("""<title[^>]*>(.*?)</title>""", RegexOption.DOT_MATCHES_ALL)

        // 兜底：全文扫 sns-video / sns-bak 的 .mp4 直链（斜杠可能是 \u002F 或 \/ 转义形式）。
        private val SNSCDN_REGEX = Regex("""https?:(?:\\u002F|\\/|/){2}sns-(?:video|bak)[^"'\s]*?\.mp4[^"'\s]*""")
    }
}
