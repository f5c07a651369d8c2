package com.nornenix.player.data.extract

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * YouTube 站点提取器。
 *
 * 走 YouTube 内部播放接口 `/youtubei/v1/player`，按顺序以多个客户端身份
 * （ANDROID → ANDROID_VR → IOS）请求，任一成功即返回。
 */
class YouTubeExtractor(
    private val http: ExtractHttp = ExtractHttp,
) : StreamExtractor {

    override val platformName = "YouTube"

    private val json = Json { ignoreUnknownKeys = true }

    override fun supports(input: String): Boolean = extractVideoId(input) != null

    override suspend fun extract(input: String): Result<ExtractedMedia> = runCatching {
        val videoId = extractVideoId(input) ?: throw ExtractException("未找到有效的 YouTube 链接")

        // 按顺序试客户端：任一成功即返回；失败则换下一个客户端。
        var lastError: String? = null
        var sawLoginRequired = false
        for (client in CLIENTS) {
            val result = runCatching { requestOnce(client, videoId) }
            result.getOrNull()?.let {
                // Register the request headers against the stream URL before returning, so
                // playback sends the same User-Agent and client headers.
                PlaybackHeaderStore.registerFor(it.streamUrl, it.headers)
                // Returning from the outer runCatching ends the client loop and makes the whole
                // extract succeed with this media.
                return@runCatching it
            }
            val errMsg = result.exceptionOrNull()?.message
            // bot 校验类：记住出现过这种情况以便给终局提示。
            if (result.exceptionOrNull() is ExtractException && errMsg?.contains("请登录") == true) {
                sawLoginRequired = true
            }
            // A blank message never overwrites an earlier one, so the last non-blank error from
            // the latest failing client is kept.
            if (!errMsg.isNullOrBlank()) lastError = errMsg
        }

        // The login hint takes precedence over any other recorded error.
        throw ExtractException(
            if (sawLoginRequired)
                LOGIN_REQUIRED_HINT
            else
                (lastError ?: "YouTube 解析失败，请稍后重试"),
        )
    }

    private suspend fun requestOnce(client: PlayerClient, videoId: String): ExtractedMedia {
        val body = buildPlayerBody(client, videoId)
            .toRequestBody("application/json".toMediaType())
        val text = http.postJson(PLAYER_API, body, client.headers())
        return parsePlayerResponse(text, videoId, client)
    }

    /**
     * 解析 player 接口响应：先检查播放状态，非 OK 时抛出原因；再按格式择优。
     *
     * 格式选择顺序：
     * 1. `streamingData.formats` 中码率最高的 MP4 渐进式直链（画面与声音同源）。
     * 2. `adaptiveFormats` 中码率最高的纯音频。
     * 3. `adaptiveFormats` 中分辨率最高的 MP4 纯画面（无声）。
     */
    internal fun parsePlayerResponse(
        body: String,
        videoId: String,
        client: PlayerClient = YOUTUBE_ANDROID,
    ): ExtractedMedia {
        // Non-JSON text or a non-object root throws here. The per-client runCatching in extract
        // catches it, and the next client is tried.
        val root = json.parseToJsonElement(body).jsonObject

        val status = root["playabilityStatus"]?.jsonObject
        val statusValue = status?.get("status")?.jsonPrimitive?.content
        // A missing status is treated as playable, and parsing continues to streamingData.
        if (statusValue != null && statusValue != "OK") {
            val reason = status?.get("reason")?.jsonPrimitive?.content ?: statusValue
            if (statusValue == "LOGIN_REQUIRED") {
                throw ExtractException("YouTube 要求登录验证：$reason")
            }
            throw ExtractException("视频不可播放：$reason")
        }

        val details = root["videoDetails"]?.jsonObject
        val title = details?.get("title")?.jsonPrimitive?.content ?: "YouTube 视频"
        // lengthSeconds "212" gives 212000 ms. A missing or non-numeric value gives 0.
        val durationMs = details?.get("lengthSeconds")?.jsonPrimitive?.longOrNull?.times(1000) ?: 0L

        val streaming = root["streamingData"]?.jsonObject
            ?: throw ExtractException("未返回播放数据，接口可能已调整")

        val headers = client.headers()
        val pageUrl = "https://www.youtube.com/watch?v=$videoId"

        // 1) 渐进式：画面+音频同源，仅选 MP4，按码率择优。
        val progressive = (streaming["formats"] as? JsonArray)?.mapNotNull { it.asFormat() }.orEmpty()
        // Formats lacking a url are skipped. If none remain, maxByOrNull returns null and the
        // adaptive list is used.
        val progressiveMp4 = progressive.filter { it.url != null && it.mimeType.startsWith("video/mp4") }
            .maxByOrNull { it.bitrate }
        if (progressiveMp4?.url != null) {
            return ExtractedMedia(pageUrl, title, progressiveMp4.url, headers, durationMs, true)
        }

        // Entries without a url are dropped before selection, so a url-less format can never win
        // maxByOrNull.
        val adaptive = (streaming["adaptiveFormats"] as? JsonArray)?.mapNotNull { it.asFormat() }.orEmpty()
            .filter { it.url != null }

        // 2) 退而求其次：纯音频。
        val audioOnly = adaptive.filter { it.mimeType.startsWith("audio/") }.maxByOrNull { it.bitrate }
        if (audioOnly?.url != null) {
            return ExtractedMedia(pageUrl, "$title（音频）", audioOnly.url, headers, durationMs, false)
        }

        // 3) 最后才用纯画面（无声），分辨率优先、码率其次。
        val video = adaptive.filter { it.mimeType.startsWith("video/mp4") }
            .maxByOrNull { it.height * 10_000 + it.bitrate }
        if (video?.url == null) {
            throw ExtractException("未找到可直接播放的流，接口可能已调整")
        }
        return ExtractedMedia(pageUrl, "$title（仅画面，无声音）", video.url, headers, durationMs, true)
    }

    private fun JsonElement.asFormat(): Format? {
        // Non-object entries are dropped. A missing mimeType becomes "", which matches no prefix,
        // so that entry is never chosen. A missing bitrate or height counts as 0.
        val entry = this as? JsonObject ?: return null
        return Format(
            url = entry["url"]?.jsonPrimitive?.content,
            mimeType = entry["mimeType"]?.jsonPrimitive?.content ?: "",
            bitrate = entry["bitrate"]?.jsonPrimitive?.intOrNull ?: 0,
            height = entry["height"]?.jsonPrimitive?.intOrNull ?: 0,
        )
    }

    internal fun buildPlayerBody(client: PlayerClient, videoId: String): String = buildJsonObject {
        putJsonObject("context") {
            putJsonObject("client") {
                put("clientName", client.clientName)
                put("clientVersion", client.version)
                put("hl", "zh")
                put("timeZone", "Asia/Shanghai")
                put("utcOffsetMinutes", 480)
                put("userAgent", client.userAgent)
                // Null fields are left out of the body, so the IOS client sends no
                // androidSdkVersion.
                client.androidSdkVersion?.let { put("androidSdkVersion", it) }
                client.deviceMake?.let { put("deviceMake", it) }
                client.deviceModel?.let { put("deviceModel", it) }
                client.osName?.let { put("osName", it) }
                client.osVersion?.let { put("osVersion", it) }
            }
        }
        put("videoId", videoId)
        put("contentCheckOk", true)
        put("racyCheckOk", true)
    }.toString()

    data class Format(
        val url: String?,
        val mimeType: String,
        val bitrate: Int,
        val height: Int,
    )

    data class PlayerClient(
        val clientName: String,
        val nameHeader: String,
        val version: String,
        val userAgent: String,
        val androidSdkVersion: Int? = null,
        val deviceMake: String? = null,
        val deviceModel: String? = null,
        val osName: String? = null,
        val osVersion: String? = null,
    ) {
        // These headers are used both for the player request and for later stream playback.
        fun headers(): Map<String, String> = mapOf(
            "Content-Type" to "application/json",
            "User-Agent" to userAgent,
            "X-YouTube-Client-Name" to nameHeader,
            "X-YouTube-Client-Version" to version,
        )
    }

    companion object {
        const val PLAYER_API = "https://www.youtube.com/youtubei/v1/player?prettyPrint=false"

        internal val YOUTUBE_ANDROID = PlayerClient(
            clientName = "ANDROID", nameHeader = "3", version = "20.10.38",
            userAgent = ExtractHttp.YOUTUBE_ANDROID_UA,
            androidSdkVersion = 34, deviceMake = "Google", deviceModel = "Pixel 8",
            osName = "Android", osVersion = "14",
        )
        internal val YOUTUBE_VR = PlayerClient(
            clientName = "ANDROID_VR", nameHeader = "28", version = "1.60.19",
            userAgent = "com.google.android.apps.youtube.vr.oculus/1.60.19 (Linux; U; Android 12; GB) gzip",
            androidSdkVersion = 32, deviceMake = "Oculus", deviceModel = "Quest 3",
            osName = "Android", osVersion = "12",
        )
        internal val YOUTUBE_IOS = PlayerClient(
            clientName = "IOS", nameHeader = "5", version = "20.10.4",
            userAgent = "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 17_5_1 like Mac OS X)",
            deviceMake = "Apple", deviceModel = "iPhone16,2", osName = "iPhone", osVersion = "17.5.1.21F90",
        )

        // 请求顺序：Android → VR → IOS，前一个失败时自动切下一个。
        internal val CLIENTS: List<PlayerClient> = listOf(YOUTUBE_ANDROID, YOUTUBE_VR, YOUTUBE_IOS)

        /** 被判定为机器人（需登录验证）时的终局提示。 */
        const val LOGIN_REQUIRED_HINT = "YouTube 要求登录验证：当前代理节点被判定为机器人，请更换代理节点（IP）后重试"

        /** 兼容 youtube.com/watch?v、/shorts/、/live/、/embed/ 与 youtu.be 短链。 */
        private val VIDEO_ID_REGEX =
            Regex("""(?:youtube\.com/(?:watch\?[^\s]*v=|shorts/|live/|embed/)|youtu\.be/)([a-zA-Z0-9_-]{11})""")

        /**
         * Only the first match is used, and only its first 11 id characters. Anything after them
         * is ignored.
         */
        fun extractVideoId(input: String): String? = VIDEO_ID_REGEX.find(input)?.groupValues?.get(1)
    }
}
