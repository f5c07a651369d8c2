/*
 * Stand-in for the servers of the six video platforms that data/extract talks to (小红书, 快手, 抖音,
 * 哔哩哔哩, X, YouTube). The extractors keep their fixed https URLs: this JVM's https proxy
 * settings point at a local MockWebServer that opens each CONNECT tunnel with a certificate from its
 * own CA (trusted through javax.net.ssl.trustStore). From a small catalogue of local media files it
 * answers each request the extractors make, in the shape their parsers read, and serves the stream
 * URLs it hands out (with Range).
 */
package com.nornenix.player.stubs

import java.io.File
import java.net.URLEncoder
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.rules.ExternalResource

/**
 * 六个平台服务器的替身。作为 JUnit rule（before/after）或用 [start]/[close] 使用。
 * 目录里每一项的 [Media.id] 同时是各平台短链里的分享码；各平台作品 ID 由目录序号推出。
 */
class PlatformsStub(val catalogue: List<Media> = samples()) : ExternalResource() {

    /** 一条目录项：分享码、标题与本地媒体文件。 */
    class Media(val id: String, val title: String, val file: File) {
        val bytes: ByteArray by lazy { file.readBytes() }
        val durationMs: Long by lazy { Mp4Meta.read(file).durationMs }
        val isVideo: Boolean get() = file.extension == "mp4"
    }

    /** 限速（字节/秒，0 = 不限），让下载能在中途被取消。 */
    @Volatile var throttleBytesPerSecond = 0L
    private val drops = AtomicInteger()

    /** 下一次流请求在正文中途断开连接，如同网络掉线。 */
    fun dropNextStream() { drops.incrementAndGet() }

    private val tunnel = MockWebServer()
    private val saved = mutableMapOf<String, String?>()
    private val json = Json { ignoreUnknownKeys = true }

    // ---- 各平台的作品 ID、分享文本与流地址 ------------------------------------------

    private fun Media.n() = catalogue.indexOf(this) + 1
    fun awemeId(m: Media) = (7_300_000_000_000_000_000L + m.n()).toString()
    fun bvid(m: Media) = "BV1Stub" + m.n().toString().padStart(5, '0')
    private fun cid(m: Media) = 20_000_000L + m.n()
    fun noteId(m: Media) = "65a0" + m.n().toString(16).padStart(20, '0')
    fun photoId(m: Media) = "3xstub" + m.n().toString().padStart(8, '0')
    fun tweetId(m: Media) = (1_800_000_000_000_000_000L + m.n()).toString()
    fun youtubeId(m: Media) = "stubVideo" + m.n().toString().padStart(2, '0')

    /** 各 App 里「分享 → 复制链接」得到的文字，按平台名（与各抽取器的 platformName 一致）。 */
    fun shareTexts(m: Media): Map<String, String> = mapOf(
        "小红书" to "${m.title} 小红书笔记 https://xhslink.com/a/${m.id}，复制本条信息，打开【小红书】App查看精彩内容！",
        "快手" to "https://v.kuaishou.com/${m.id} ${m.title} 该作品在快手被播放过，点击链接，打开【快手】直接观看！",
        "抖音" to "7.53 复制打开抖音，看看【${m.title}】 https://v.douyin.com/${m.id}/ 12/30 Stu:/ a@b.Cd",
        "哔哩哔哩" to "【${m.title}-哔哩哔哩】 https://b23.tv/${m.id}",
        "X（推特）" to "${m.title} https://x.com/stub_user/status/${tweetId(m)}",
        "YouTube" to "https://youtu.be/${youtubeId(m)}?si=stubshare",
    )

    private fun douyinPlay(m: Media, mark: String) =
        "https://aweme.snssdk.com/aweme/v1/$mark/?video_id=v0200stub${m.n()}&ratio=720p&line=0"
    private fun bilibiliStream(m: Media) =
        "https://upos-sz-mirrorcos.bilivideo.com/upgcxcode/${cid(m)}/${cid(m)}-1-16.mp4?deadline=1900000000&platform=html5"
    private fun xhsStream(m: Media, backup: Boolean) =
        "https://sns-${if (backup) "bak-v1" else "video-bd"}.xhscdn.com/stream/110/258/${noteId(m)}_258.mp4"
    private fun kuaishouStream(m: Media) = "https://v2.kwaicdn.com/upic/2024/05/01/${photoId(m)}_b_B.mp4?tag=1-stub"
    private fun twitterStream(m: Media) = "https://video.twimg.com/ext_tw_video/${tweetId(m)}/pu/vid/160x90/stub${m.n()}.mp4?tag=12"
    private fun youtubeStream(m: Media) =
        "https://rr1---sn-stub.googlevideo.com/videoplayback?id=${youtubeId(m)}&itag=${if (m.isVideo) 18 else 140}"

    /** Every stream URL handed out (douyin's in its watermark-free form), to the file it serves. */
    private val streams: Map<String, Media> by lazy {
        catalogue.flatMap { m ->
            listOf(douyinPlay(m, "play"), bilibiliStream(m), xhsStream(m, false), xhsStream(m, true),
                kuaishouStream(m), twitterStream(m), youtubeStream(m)).map { it.toHttpUrl().toString() to m }
        }.toMap()
    }

    // ---- start / close --------------------------------------------------------------

    fun start(): PlatformsStub {
        val ca = sharedCa()
        val server = HeldCertificate.Builder().commonName("platforms stand-in").signedBy(ca)
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        val certs = HandshakeCertificates.Builder().heldCertificate(server, ca.certificate).build()
        tunnel.protocols = listOf(Protocol.HTTP_1_1)
        tunnel.useHttps(certs.sslSocketFactory(), tunnelProxy = true)
        tunnel.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
            override fun peek() = MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END }
        }
        tunnel.start()

        val store = File.createTempFile("platforms-ca", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("platforms-ca", ca.certificate)
            store.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        set("https.proxyHost", tunnel.hostName)
        set("https.proxyPort", tunnel.port.toString())
        set("javax.net.ssl.trustStore", store.absolutePath)
        set("javax.net.ssl.trustStorePassword", PASSWORD)
        set("javax.net.ssl.trustStoreType", "PKCS12")
        return this
    }

    fun close() {
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        saved.clear()
        runCatching { tunnel.shutdown() }
    }

    override fun before() { start() }
    override fun after() = close()

    private fun set(key: String, value: String) {
        if (key !in saved) saved[key] = System.getProperty(key)
        System.setProperty(key, value)
    }

    // ---- routing --------------------------------------------------------------------

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        val target = request.requestLine.split(' ').getOrElse(1) { "/" }
        val url = "https://${request.getHeader("Host")}$target".toHttpUrl()
        val seg = url.pathSegments
        val found: (String, (Media) -> String) -> Media? = { key, idOf -> catalogue.firstOrNull { idOf(it) == key } }
        fun page(m: Media?, render: (Media) -> MockResponse) = m?.let(render) ?: notFound()
        return when (url.host) {
            "v.douyin.com" -> page(found(seg[0]) { it.id }) {
                redirect("https://www.iesdouyin.com/share/video/${awemeId(it)}/?region=CN&mid=0&u_code=0&with_sec_did=1")
            }
            "m.douyin.com" -> page(found(seg.getOrElse(2) { "" }, ::awemeId)) {
                html("<script>window._ROUTER_DATA = ${escapeSlashes(douyinState(it).toString())};</script>")
            }
            "www.iesdouyin.com" -> page(found(seg.getOrElse(2) { "" }, ::awemeId)) {
                val data = URLEncoder.encode(douyinState(it).toString(), "UTF-8")
                html("""<script id="RENDER_DATA" type="application/json">$data</script>""")
            }
            "b23.tv" -> page(found(seg[0]) { it.id }) {
                redirect("https://www.bilibili.com/video/${bvid(it)}?share_source=copy_web&vd_source=stub")
            }
            "www.bilibili.com" -> page(found(seg.getOrElse(1) { "" }, ::bvid)) { html("<title>${it.title}_哔哩哔哩_bilibili</title>") }
            "api.bilibili.com" -> bilibiliApi(url)
            "xhslink.com" -> page(found(seg.last()) { it.id }) {
                redirect("https://www.xiaohongshu.com/discovery/item/${noteId(it)}?app_platform=android&xsec_source=app_share")
            }
            "www.xiaohongshu.com" -> page(found(seg.last(), ::noteId)) { xhsPage(it) }
            "v.kuaishou.com" -> page(found(seg[0]) { it.id }) {
                redirect("https://m.gifshow.com/fw/photo/${photoId(it)}?cc=share_copylink&shareMethod=TOKEN")
            }
            "m.gifshow.com" -> page(found(seg.last(), ::photoId)) { kuaishouMobilePage(it) }
            "www.kuaishou.com" -> page(found(seg.last(), ::photoId)) { kuaishouPcPage(it) }
            "cdn.syndication.twimg.com" -> {
                val m = found(url.queryParameter("id").orEmpty(), ::tweetId)
                when {
                    url.queryParameter("token").isNullOrEmpty() -> MockResponse().setResponseCode(400)
                    m == null -> notFound()
                    else -> jsonResponse(tweet(m))
                }
            }
            "www.youtube.com" -> youtubePlayer(request)
            else -> stream(url, request)
        }
    }

    private fun stream(url: HttpUrl, request: RecordedRequest): MockResponse {
        val m = streams[url.toString()] ?: return notFound()
        if (url.host.endsWith("bilivideo.com") &&
            request.getHeader("Referer")?.startsWith("https://www.bilibili.com") != true
        ) return MockResponse().setResponseCode(403)
        val all = m.bytes
        val range = RANGE.matchEntire(request.getHeader("Range").orEmpty())
        val start = range?.groupValues?.get(1)?.toInt() ?: 0
        val end = (range?.groupValues?.get(2)?.toIntOrNull() ?: all.lastIndex).coerceAtMost(all.lastIndex)
        if (start > all.lastIndex) {
            return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${all.size}")
        }
        val response = MockResponse()
            .setResponseCode(if (range != null) 206 else 200)
            .setHeader("Content-Type", if (m.isVideo) "video/mp4" else "audio/mp4")
            .setHeader("Accept-Ranges", "bytes")
            .setBody(Buffer().write(all, start, end - start + 1))
        if (range != null) response.setHeader("Content-Range", "bytes $start-$end/${all.size}")
        throttleBytesPerSecond.takeIf { it > 0 }?.let { response.throttleBody(it / 10, 100, TimeUnit.MILLISECONDS) }
        if (drops.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) {
            response.socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY
        }
        return response
    }

    // ---- 抖音 -------------------------------------------------------------------------

    private fun douyinState(m: Media) = buildJsonObject {
        putJsonObject("loaderData") {
            put("_layout", buildJsonObject { put("ua", "stub") })
            putJsonObject("video_(id)/page") {
                putJsonObject("videoInfoRes") {
                    put("status_code", 0)
                    putJsonArray("item_list") {
                        addJsonObject {
                            put("aweme_id", awemeId(m))
                            put("desc", m.title)
                            putJsonObject("video") {
                                putJsonObject("play_addr") {
                                    put("uri", "v0200stub${m.n()}")
                                    putJsonArray("url_list") { add(douyinPlay(m, "playwm")) }
                                }
                                put("duration", m.durationMs)
                            }
                        }
                    }
                }
            }
        }
    }

    // ---- 哔哩哔哩 ---------------------------------------------------------------------

    private fun bilibiliApi(url: HttpUrl): MockResponse {
        val m = catalogue.firstOrNull { bvid(it) == url.queryParameter("bvid") }
            ?: return jsonResponse(buildJsonObject { put("code", -404); put("message", "视频不存在") })
        val body = when (url.encodedPath) {
            "/x/web-interface/view" -> buildJsonObject {
                put("code", 0); put("message", "0")
                putJsonObject("data") {
                    put("bvid", bvid(m)); put("cid", cid(m)); put("title", m.title)
                    put("duration", (m.durationMs + 500) / 1000)
                }
            }
            "/x/player/playurl" -> if (url.queryParameter("cid") != cid(m).toString()) {
                buildJsonObject { put("code", -400); put("message", "请求错误") }
            } else buildJsonObject {
                put("code", 0); put("message", "0")
                putJsonObject("data") {
                    put("format", "mp4"); put("timelength", m.durationMs)
                    putJsonArray("durl") {
                        addJsonObject { put("order", 1); put("size", m.bytes.size); put("url", bilibiliStream(m)) }
                    }
                }
            }
            else -> return notFound()
        }
        return jsonResponse(body)
    }

    // ---- 小红书 -----------------------------------------------------------------------

    private fun xhsPage(m: Media): MockResponse {
        val state = buildJsonObject {
            putJsonObject("user") { put("loggedIn", false); put("userInfo", null as String?) }
            putJsonObject("note") {
                put("firstNoteId", noteId(m))
                putJsonObject("noteDetailMap") {
                    putJsonObject(noteId(m)) {
                        putJsonObject("note") {
                            put("noteId", noteId(m)); put("type", "video")
                            put("title", m.title); put("desc", "#日常 ${m.title}")
                            putJsonObject("video") {
                                putJsonObject("media") {
                                    putJsonObject("stream") {
                                        putJsonArray("h265") {}
                                        putJsonArray("h264") {
                                            addJsonObject {
                                                put("masterUrl", xhsStream(m, false))
                                                putJsonArray("backupUrls") { add(xhsStream(m, true)) }
                                                put("duration", m.durationMs)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        val js = escapeSlashes(state.toString()).replace(":null", ":undefined")
        return html(
            """<title>${m.title} - 小红书</title><meta name="og:title" content="${m.title}">""" +
                "<script>window.__INITIAL_STATE__=$js</script>",
        )
    }

    // ---- 快手 -------------------------------------------------------------------------

    private fun kuaishouMobilePage(m: Media): MockResponse {
        val state = buildJsonObject {
            putJsonObject("fw_photo") {
                put("result", 1)
                putJsonObject("photo") {
                    put("photoId", photoId(m)); put("caption", m.title)
                    put("coverUrl", "https://p2.a.yximgs.com/upic/${photoId(m)}.jpg")
                    putJsonArray("mainMvUrls") { addJsonObject { put("cdn", "v2.kwaicdn.com"); put("url", kuaishouStream(m)) } }
                }
            }
        }
        return html("<title>${m.title}-快手</title><script>window.INIT_STATE = $state;</script>")
    }

    private fun kuaishouPcPage(m: Media): MockResponse {
        val state = buildJsonObject {
            putJsonObject("defaultClient") {
                put("ROOT_QUERY", buildJsonObject { put("__typename", "Query") })
                putJsonObject("VisionVideoDetailPhoto:${photoId(m)}") {
                    put("id", photoId(m)); put("caption", m.title)
                    put("duration", m.durationMs); put("photoUrl", kuaishouStream(m))
                }
            }
        }
        return html("<script>window.__APOLLO_STATE__=$state;</script>")
    }

    // ---- X ----------------------------------------------------------------------------

    private fun tweet(m: Media) = buildJsonObject {
        put("__typename", "Tweet"); put("id_str", tweetId(m))
        put("text", "${m.title}\nhttps://t.co/stub${m.n()}")
        putJsonObject("user") { put("name", "Stub"); put("screen_name", "stub_user") }
        putJsonArray("mediaDetails") {
            addJsonObject {
                put("type", "video")
                putJsonObject("video_info") {
                    put("duration_millis", m.durationMs)
                    putJsonArray("variants") {
                        addJsonObject {
                            put("content_type", "application/x-mpegURL")
                            put("url", "https://video.twimg.com/ext_tw_video/${tweetId(m)}/pu/pl/stub.m3u8?tag=12")
                        }
                        addJsonObject { put("bitrate", 256000); put("content_type", "video/mp4"); put("url", twitterStream(m)) }
                    }
                }
            }
        }
    }

    // ---- YouTube ----------------------------------------------------------------------

    private fun youtubePlayer(request: RecordedRequest): MockResponse {
        if (request.method != "POST") return notFound()
        val body = runCatching { json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull()
        val m = catalogue.firstOrNull { youtubeId(it) == body?.get("videoId")?.jsonPrimitive?.content }
            ?: return jsonResponse(buildJsonObject {
                putJsonObject("playabilityStatus") { put("status", "ERROR"); put("reason", "此视频不可用") }
            })
        return jsonResponse(buildJsonObject {
            putJsonObject("playabilityStatus") { put("status", "OK") }
            putJsonObject("videoDetails") {
                put("videoId", youtubeId(m)); put("title", m.title)
                put("lengthSeconds", ((m.durationMs + 500) / 1000).toString())
            }
            putJsonObject("streamingData") {
                val format = buildJsonObject {
                    put("itag", if (m.isVideo) 18 else 140); put("url", youtubeStream(m))
                    put("mimeType", if (m.isVideo) "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"" else "audio/mp4; codecs=\"mp4a.40.2\"")
                    put("bitrate", m.bytes.size * 8000L / m.durationMs.coerceAtLeast(1))
                    if (m.isVideo) { put("width", 160); put("height", 90) }
                }
                putJsonArray(if (m.isVideo) "formats" else "adaptiveFormats") { add(format) }
            }
        })
    }

    // ---- helpers ----------------------------------------------------------------------

    private fun html(body: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>$body</body></html>")
    private fun jsonResponse(body: JsonObject) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    private fun redirect(location: String) = MockResponse().setResponseCode(302).setHeader("Location", location)
    private fun notFound() = MockResponse().setResponseCode(404).setBody("not found")
    /** Pages write JSON slashes as \u002F, as the extractors expect of embedded state. */
    private fun escapeSlashes(js: String) = js.replace("/", "\\u002F")

    companion object {
        private const val PASSWORD = "changeit"
        private val RANGE = Regex("""bytes=(\d+)-(\d*)""")
        private val HOSTS = listOf(
            "xhslink.com", "*.xiaohongshu.com", "*.xhscdn.com",
            "*.kuaishou.com", "*.gifshow.com", "*.kwaicdn.com",
            "*.douyin.com", "*.iesdouyin.com", "*.snssdk.com",
            "b23.tv", "*.bilibili.com", "*.bilivideo.com",
            "x.com", "cdn.syndication.twimg.com", "*.twimg.com",
            "*.youtube.com", "youtu.be", "*.googlevideo.com",
        )

        /** 样例目录：stubs/media 下的视频与音频。 */
        fun samples(dir: File = File("../stubs/media")) = listOf(
            Media("clip1", "小猫在窗台晒太阳", File(dir, "video.mp4")),
            Media("song2", "雨夜钢琴 即兴一段", File(dir, "audio.m4a")),
        )

        /**
         * One CA for the whole JVM (kept in a system property, so every Robolectric sandbox and every
         * start uses it): OkHttp clients built once keep trusting it.
         */
        private fun sharedCa(): HeldCertificate {
            System.getProperty(CA_PROPERTY)?.let { return HeldCertificate.decode(it) }
            val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("platforms stand-in CA").build()
            System.setProperty(CA_PROPERTY, ca.certificatePem() + ca.privateKeyPkcs8Pem())
            return ca
        }
        private const val CA_PROPERTY = "player.platforms.ca"

        private var shared: PlatformsStub? = null

        /**
         * The one stand-in of this process, started on first use and never closed: the app's OkHttp
         * clients, built once, keep reaching it (AppHost starts it before the app's first request).
         */
        @Synchronized
        fun shared(): PlatformsStub = shared ?: PlatformsStub().start().also { shared = it }
    }
}
