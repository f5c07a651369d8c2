/*
 * Turns a Bilibili video link into a direct playable stream. If the input contains a BV id, that
 * id is used as is. Otherwise the b23.tv short link is fetched, and a BV id is searched for in the
 * final URL that is recorded. The BV id drives two API calls in order: view supplies cid, title
 * and duration, and playurl, which needs that cid, supplies the stream URL. Any thrown exception
 * becomes a failed Result through runCatching.
 */
package com.nornenix.player.data.extract

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** 哔哩哔哩抽取器：BV 号经 view → playurl(durl) 拿播放地址。 */
class BilibiliExtractor(private val http: ExtractHttp = ExtractHttp) : StreamExtractor {

    override val platformName = "哔哩哔哩"

    /**
     * durationMs is the view response's duration in seconds multiplied by 1000.
     */
    data class ViewInfo(val cid: Long, val title: String, val durationMs: Long)

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The same headers are sent with both API requests, stored on the returned media and
     * registered for its stream URL.
     */
    private val headers = mapOf(
        "Referer" to "https://www.bilibili.com",
        "User-Agent" to ExtractHttp.BROWSER_UA,
    )

    override fun supports(input: String): Boolean =
        extractBvId(input) != null || SHORT_LINK_REGEX.containsMatchIn(input)

    override suspend fun extract(input: String): Result<ExtractedMedia> = runCatching {
        val bvId = extractBvId(input) ?: run {
            val shortLink = SHORT_LINK_REGEX.find(input)?.value
                ?: throw ExtractException("未找到有效的 B 站链接")
            // 跟随短链跳转，记录最终地址
            var finalUrl = shortLink
            // finalUrl keeps whatever value the callback last receives; if the callback never
            // fires it stays the short link itself.
            http.getString(shortLink) { finalUrl = it }
            extractBvId(finalUrl)
                ?: throw ExtractException("该 B 站链接不是视频页面，暂不支持")
        }

        val viewBody = http.getString(
            "https://api.bilibili.com/x/web-interface/view?bvid=$bvId", headers,
        )
        val view = parseView(viewBody)

        // This request must run after parseView, because it embeds the cid from the view response.
        val playBody = http.getString(
            "https://api.bilibili.com/x/player/playurl" +
                "?bvid=$bvId&cid=${view.cid}&qn=80&fnval=0&platform=html5&high_quality=1", headers,
        )
        val streamUrl = parsePlayUrl(playBody)

        val media = ExtractedMedia(
            pageUrl = "https://www.bilibili.com/video/$bvId",
            title = view.title,
            streamUrl = streamUrl,
            headers = headers,
            durationMs = view.durationMs,
        )
        PlaybackHeaderStore.registerFor(media.streamUrl, media.headers)
        media
    }

    /** 解析 view 响应，提取 cid、标题与时长（ms）。 */
    internal fun parseView(body: String): ViewInfo {
        val root = json.parseToJsonElement(body).jsonObject
        checkCode(root)
        // A missing data field throws NullPointerException here, which runCatching in extract
        // turns into a failed Result.
        val data = root["data"]!!.jsonObject
        val cid = data["cid"]!!.jsonPrimitive.longOrNull
            ?: throw ExtractException("解析视频信息失败（cid 缺失）")
        val title = data["title"]?.jsonPrimitive?.content ?: "B 站视频"
        // A missing or non-numeric duration yields 0; for example, 125 seconds becomes 125000 ms.
        val durationSec = data["duration"]?.jsonPrimitive?.longOrNull ?: 0L
        return ViewInfo(cid, title, durationSec * 1000)
    }

    /** 解析 playurl 响应，返回首段 durl.url。 */
    internal fun parsePlayUrl(body: String): String {
        val root = json.parseToJsonElement(body).jsonObject
        checkCode(root)
        val durl = root["data"]!!.jsonObject["durl"]?.jsonArray
            ?: throw ExtractException("未能获取播放地址，可能视频受限或接口已调整")
        val first = durl.firstOrNull()?.jsonObject
            ?: throw ExtractException("未能获取播放地址，可能视频受限或接口已调整")
        return first["url"]?.jsonPrimitive?.content
            ?: throw ExtractException("播放地址为空")
    }

    private fun checkCode(root: JsonObject) {
        // A missing or non-integer code counts as -1, so the response is treated as an error.
        val code = root["code"]?.jsonPrimitive?.intOrNull ?: -1
        if (code != 0) {
            val message = root["message"]?.jsonPrimitive?.content ?: "未知错误"
            throw ExtractException("B 站接口返回：$message（$code）")
        }
    }

    companion object {
        /**
         * This matches BV1 followed by nine letters or digits, 12 characters in all, and
         * extractBvId returns only the first match.
         */
        private val BV_REGEX = Regex("BV1[a-zA-Z0-9]{9}")
        private val SHORT_LINK_REGEX = Regex("https?://b23\\.tv/[a-zA-Z0-9]+")

        fun extractBvId(input: String): String? = BV_REGEX.find(input)?.value
    }
}
