/*
 * Turns an X/Twitter status link into a direct MP4 stream. extract pulls the numeric tweet ID from
 * the input, derives a token from it with syndicationToken, and fetches the tweet JSON. parseTweet
 * then builds a title and asks bestMp4 for the highest-bitrate MP4. The download headers are
 * registered with PlaybackHeaderStore under the stream URL before the media is returned, and any
 * thrown exception becomes a failed Result through runCatching.
 */
package com.nornenix.player.data.extract

import kotlin.math.PI
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * X（推特）视频提取器：请求 cdn.syndication.twimg.com/tweet-result 接口拿推文 JSON，
 * 请求时要带上由推文 ID 算出的 token（见 syndicationToken）。
 */
class TwitterExtractor(
    private val http: ExtractHttp = ExtractHttp
) : StreamExtractor {

    override val platformName: String = "X（推特）"

    companion object {
        /** 推文 ID：x.com / twitter.com / mobile.twitter.com 路径地址里都有。 */
        internal val TWEET_ID_REGEX = Regex(
            """(?:x\.com|twitter\.com|mobile\.twitter\.com)/(?:[^/\s]+/)?status(?:es)?/(\d{6,25})"""
        )

        /**
         * Digit alphabet indexed by value 0..35 for the base-36 conversion.
         */
        private const val BASE36 = "0123456789abcdefghijklmnopqrstuvwxyz"

        private val SYNDICATION_HEADERS = mapOf(
            "User-Agent" to ExtractHttp.BROWSER_UA,
            "Referer" to "https://platform.twitter.com/"
        )

        /**
         * These headers travel with the returned media, so the stream request carries the
         * User-Agent but no Referer.
         */
        private val DOWNLOAD_HEADERS = mapOf(
            "User-Agent" to ExtractHttp.BROWSER_UA
        )
    }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Matches anywhere in the input, so a link surrounded by shared text is still accepted.
     */
    override fun supports(input: String): Boolean = TWEET_ID_REGEX.containsMatchIn(input)

    override suspend fun extract(input: String): Result<ExtractedMedia> = runCatching {
        // Group 1 is the 6 to 25 digit ID; if several links are pasted, the first one wins.
        val tweetId = TWEET_ID_REGEX.find(input)?.groupValues?.get(1)
            ?: throw ExtractException("未找到有效的推文链接（形如 x.com/用户名/status/数字ID）")

        val token = syndicationToken(tweetId)
        val url = "https://cdn.syndication.twimg.com/tweet-result?id=$tweetId&token=$token&lang=en"

        val body = http.getString(url, SYNDICATION_HEADERS)
        val media = parseTweet(body, tweetId)
        // Registration happens before returning, so the player can look up the headers by the same
        // stream URL.
        PlaybackHeaderStore.registerFor(media.streamUrl, media.headers)
        media
    }

    /** 解析 tweet-result 返回的推文 JSON，根节点就是推文对象本身。 */
    internal fun parseTweet(body: String, tweetId: String): ExtractedMedia {
        val root = json.parseToJsonElement(body)
        val text = JsStateParser.str(root, "text").orEmpty()
        // Only the first line of the tweet text becomes the raw title; missing text yields an
        // empty string, and cleanTitle also receives the fallback.
        val rawTitle = text.lineSequence().firstOrNull().orEmpty()
        val user = JsStateParser.obj(root, "user")
        val screenName = JsStateParser.str(user, "screen_name")
        val name = JsStateParser.str(user, "name")
        // Example: name "N" with screen_name "s" gives "N（@s）的推文"; screen_name alone gives "@s
        // 的推文"; otherwise the generic title is used.
        val fallback = when {
            !screenName.isNullOrBlank() && !name.isNullOrBlank() -> "${name}（@$screenName）的推文"
            !screenName.isNullOrBlank() -> "@$screenName 的推文"
            else -> "推特视频"
        }
        val title = ExtractUtil.cleanTitle(rawTitle, fallback)

        val streamUrl = bestMp4(root)
            ?: throw ExtractException("这条推文里没有视频（可能是图文推文，或已被删除）")

        return ExtractedMedia(
            pageUrl = "https://x.com/i/status/$tweetId",
            title = title,
            streamUrl = streamUrl,
            headers = DOWNLOAD_HEADERS,
        )
    }

    /** 从 mediaDetails 里挑码率最高的 video/mp4 直链；码率相同时取先出现的那条。 */
    internal fun bestMp4(root: JsonElement): String? {
        // A non-object root or a missing mediaDetails array means no video and yields null.
        val mediaDetails = (root as? JsonObject)?.get("mediaDetails") as? JsonArray ?: return null
        var bestBitrate = -1L
        var bestUrl: String? = null
        for (media in mediaDetails) {
            val variants = JsStateParser.array(JsStateParser.obj(media, "video_info"), "variants") ?: continue
            for (variant in variants) {
                val contentType = JsStateParser.str(variant, "content_type") ?: continue
                val url = JsStateParser.str(variant, "url") ?: continue
                // The content type and the URL path with its query stripped must both say mp4, so
                // other variant types are skipped.
                if (contentType != "video/mp4" || !url.substringBefore('?').endsWith(".mp4")) continue
                val bitrate = JsStateParser.long(variant, "bitrate") ?: 0L
                // The strict > keeps the earlier entry on ties. Example: bitrates 832000, 2176000,
                // 2176000 select the second entry.
                if (bestUrl == null || bitrate > bestBitrate) {
                    bestBitrate = bitrate
                    bestUrl = url
                }
            }
        }
        return bestUrl
    }

    /**
     * 接口要求的 token：把推文 ID 转成一个 Double，除以 1e15 再乘 π，按 base36 转成字符串，
     * 去掉所有 "0" 和 "."。
     */
    internal fun syndicationToken(tweetId: String): String {
        val id = tweetId.toDouble()
        val scaled = id / 1e15 * PI
        // Example: a scaled value of 1.5 converts to "1.i" (0.5 × 36 = 18, which maps to "i") and
        // becomes "1i" after stripping.
        return jsNumberToString36(scaled).replace("0", "").replace(".", "")
    }

    /**
     * 按 JavaScript `Number.prototype.toString(36)` 的方式转换：整数部分反复对 36 取模，
     * 小数部分反复乘 36 取整，最多输出 40 位小数。负数前面加 "-"。
     */
    internal fun jsNumberToString36(value: Double): String {
        if (value == 0.0) return "0"
        val negative = value < 0
        val x = abs(value)
        var intPart = x.toLong()

        // 整数部分：反复对 36 取模得到低位，再逆序拼接。
        val sb = StringBuilder()
        if (intPart == 0L) {
            sb.append('0')
        } else {
            val digits = StringBuilder()
            while (intPart > 0) {
                // Example: 71 gives 71 % 36 = 35 ("z") and then 1, so the reversed result is "1z".
                digits.append(BASE36[(intPart % 36).toInt()])
                intPart /= 36
            }
            sb.append(digits.reverse())
        }

        // 小数部分：反复乘 36、取整，直到小数部分为零或 40 位已达上限。
        var frac = x - x.toLong()
        if (frac > 0) {
            sb.append('.')
            var count = 0
            // The 40-digit cap stops fractions that never reach exactly zero.
            while (count < 40 && frac > 0.0) {
                frac *= 36
                val digit = frac.toInt()
                // frac is below 1 before it is multiplied, so the digit always lies in 0..35.
                sb.append(BASE36[digit])
                frac -= digit
                count++
            }
        }
        val body = sb.toString()
        return if (negative) "-$body" else body
    }
}
