/*
 * Runs link extraction for the six platforms in two ways. First, every share text from
 * PlatformsStub goes through ExtractorManager, and the resulting stream is downloaded and compared
 * byte for byte. Second, each extractor's parsing helpers are fed small hand-made pages and JSON.
 * Those helper tests fix which field wins when several carry a URL, how escapes are undone, what
 * titles fall back to, and the exact error messages.
 */
package com.nornenix.player.online

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nornenix.player.data.extract.BilibiliExtractor
import com.nornenix.player.data.extract.DouyinExtractor
import com.nornenix.player.data.extract.ExtractException
import com.nornenix.player.data.extract.ExtractHttp
import com.nornenix.player.data.extract.ExtractUtil
import com.nornenix.player.data.extract.ExtractorManager
import com.nornenix.player.data.extract.JsStateParser
import com.nornenix.player.data.extract.KuaishouExtractor
import com.nornenix.player.data.extract.TwitterExtractor
import com.nornenix.player.data.extract.XiaohongshuExtractor
import com.nornenix.player.data.extract.YouTubeExtractor
import com.nornenix.player.stubs.PlatformsStub
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 链接解析：六个平台经 ExtractorManager 对着替身，以及各抽取器在小输入上的规则。 */
@RunWith(AndroidJUnit4::class)
class ExtractorsTest {
    @get:Rule val platforms = PlatformsStub()

    @Test
    fun everyPlatformsShareTextGivesTheCatalogueTitleAndItsStream() = runBlocking {
        // Each catalogue item is tried with every platform's share texts, and YouTube's audio-only
        // items carry the "（音频）" title suffix. Durations are compared in whole seconds by integer
        // division, so 125 400 ms and 125 000 ms both count as 125.
        val manager = ExtractorManager()
        for (m in platforms.catalogue) for ((platform, text) in platforms.shareTexts(m)) {
            val media = manager.extract(text).getOrThrow()
            val audioOnly = platform == "YouTube" && !m.isVideo
            assertEquals(platform, if (audioOnly) "${m.title}（音频）" else m.title, media.title)
            val bytes = ExtractHttp.client.newCall(ExtractHttp.request(media.streamUrl, media.headers)).execute()
                .use { it.body!!.bytes() }
            // The stream is fetched with the headers the extractor returned, and equal bytes show
            // that the chosen URL serves the catalogue item's own media.
            assertArrayEquals(platform, m.bytes, bytes)
            // 抖音 gives milliseconds, 哔哩哔哩 and YouTube seconds.
            if (platform in listOf("抖音", "哔哩哔哩", "YouTube")) assertEquals(platform, m.durationMs / 1000, media.durationMs / 1000)
        }
    }

    @Test
    fun titlesFileNamesAndEscapedUrlsComeOutAsGiven() {
        // cleanTitle trims the text and folds each whitespace run into one space; a blank title
        // gives the fallback.
        assertEquals("B站 视频", ExtractUtil.cleanTitle("  B站\n\t 视频 "))
        assertEquals("抖音视频", ExtractUtil.cleanTitle(" \n", "抖音视频"))
        // Each run of forbidden characters becomes one space, so "*?" yields a single space; a
        // name left with nothing falls back.
        assertEquals("a b c d", ExtractUtil.sanitizeFileName("a/b:c*?d"))
        assertEquals("在线视频", ExtractUtil.sanitizeFileName("<>|", "在线视频"))
        assertEquals("https://a.cn/v?x=1&y=2", ExtractUtil.unescapeUrl("https:\\u002F\\u002Fa.cn\\u002Fv\\u003Fx\\u003D1\\u0026y=2"))
        assertEquals("https://cdn.cn/a.mp4", ExtractUtil.unescapeUrl("\\/\\/cdn.cn\\/a.mp4"))
        // Only the URL is taken, stopping before the full-width comma.
        assertEquals("https://b23.tv/abc", ExtractUtil.firstUrl("【标题-哔哩哔哩】 https://b23.tv/abc，复制"))
        // A link without a scheme fails before any request, with a fixed message.
        val bad = assertThrows(ExtractException::class.java) { runBlocking { ExtractHttp.getString("b23.tv/abc") } }
        assertEquals("链接格式不正确", bad.message)
    }

    @Test
    fun douyinReadsRenderDataFallsBackAndDropsTheWatermark() {
        val d = DouyinExtractor()
        // The item's own video is empty, so its play URL is null, while collectPlayUrls still
        // finds the address elsewhere in the tree; the state is URL-encoded inside the RENDER_DATA
        // script.
        val state = """{"app":{"videoInfoRes":{"item_list":[{"desc":"","video":{}}]},
            "other":{"play_addr":{"url_list":["https://aweme.snssdk.com/aweme/v1/playwm/?video_id=v1"]}}}}"""
        val html = """<script id="RENDER_DATA" type="application/json">${URLEncoder.encode(state, "UTF-8")}</script>"""
        val root = d.extractRenderData(html)!!
        val item = d.findVideoItem(root)!!
        assertNull(d.findItemPlayUrl(item))
        // The no-watermark form swaps playwm for play in the path.
        assertEquals("https://aweme.snssdk.com/aweme/v1/play/?video_id=v1", d.toNoWatermarkUrl(d.collectPlayUrls(root).first()))
        // The id is read from the modal_id query parameter.
        assertEquals("123", d.extractAwemeId("https://www.douyin.com/discover?modal_id=123"))
        assertTrue(d.supports("https://v.douyin.com/iAbC12/"))
    }

    @Test
    fun bilibiliApiErrorsAndDurations() {
        val b = BilibiliExtractor()
        // Seconds become milliseconds, so 125 s gives 125 000 ms.
        assertEquals(125_000L, b.parseView("""{"code":0,"data":{"cid":7,"title":"t","duration":125}}""").durationMs)
        val e = assertThrows(ExtractException::class.java) { b.parseView("""{"code":-404,"message":"视频不存在"}""") }
        // A non-zero code yields the API's message with the code appended; a payload with no code
        // or title also throws.
        assertEquals("B 站接口返回：视频不存在（-404）", e.message)
        assertThrows(ExtractException::class.java) { b.parseView("""{"data":{"cid":7}}""") }
        // An empty durl list means there is no stream.
        val empty = assertThrows(ExtractException::class.java) { b.parsePlayUrl("""{"code":0,"data":{"durl":[]}}""") }
        assertEquals("未能获取播放地址，可能视频受限或接口已调整", empty.message)
        // The BV id is cut from the path, and the query is left behind.
        assertEquals("BV1xx411c7mD", BilibiliExtractor.extractBvId("https://www.bilibili.com/video/BV1xx411c7mD?p=2"))
    }

    @Test
    fun xiaohongshuPrefersH264MasterThenBackupsThenMeta() {
        val x = XiaohongshuExtractor()
        val root = JsStateParser.parse("""{"note":{"noteDetailMap":{"a":{"note":{"video":{"media":{"stream":{
            "h265":[{"masterUrl":"http:\u002F\u002Fsns-video-bd.xhscdn.com\u002F265.mp4","duration":9}],
            "h264":[{"masterUrl":"","backupUrls":["http:\\u002F\\u002Fsns-bak-v1.xhscdn.com\\u002F264.mp4"]}]}}}}}}}}""")
        // The note is found even though its map key is not the id passed.
        val note = x.findNote(root, "0123456789abcdef01234567")
        val streams = x.collectVideoUrls(note)
        // H264 wins over H265 even with an empty master URL, falling back to its first backup; a
        // missing duration reads as 0, and H265's 9 is kept as given.
        assertEquals("http://sns-bak-v1.xhscdn.com/264.mp4", streams.first().url)
        assertEquals(0L, streams.first().durationMs)
        assertEquals(9L, streams[1].durationMs)
        // When there is no usable state, the og:video meta tag supplies the stream, with its
        // escapes undone.
        assertEquals("https://v.cn/a.mp4",
            x.fallbackStreamUrl("""<meta property="og:video" content="https:\u002F\u002Fv.cn\u002Fa.mp4">"""))
    }

    @Test
    fun kuaishouPrefersManifestUrlsAndPhotoUrl() {
        val k = KuaishouExtractor()
        val mobile = k.parseInitState("""<script>window.INIT_STATE = {"x":{"ad":"https://ad.cn/a.mp4",
            "photo":{"caption":" 猫\n猫 ","mainMvUrls":[{"url":"https://v2.kwaicdn.com/b.mp4?a=1\u0026b=2"}]}}};</script>""")!!
        assertEquals("https://v2.kwaicdn.com/b.mp4?a=1&b=2", mobile.streamUrl)
        // The caption is trimmed, and its newline is folded into a space.
        assertEquals("猫 猫", mobile.title)
        val pc = k.parsePcPage("""window.__APOLLO_STATE__={"defaultClient":{"VisionVideoDetailPhoto:1":{"srcNoMark":"https:\/\/v.cn\/c.mp4","duration":5000}}};""")!!
        assertEquals("https://v.cn/c.mp4", pc.streamUrl)
        // The PC page has no caption, so the default title is used; srcNoMark supplies the stream,
        // and its duration is kept as milliseconds.
        assertEquals("快手视频", pc.title)
        assertEquals(5000L, pc.durationMs)
        // The photo id comes from the path segment, not from the photoId query parameter.
        assertEquals("3xabc", k.extractPhotoId("https://v.m.chenzhongtech.com/fw/photo/3xabc?photoId=9"))
    }

    @Test
    fun twitterPicksTheBestMp4AndTitlesFromTheFirstLine() {
        val t = TwitterExtractor()
        val variants = """[{"content_type":"application/x-mpegURL","url":"https://v/a.m3u8","bitrate":9000000},
            {"content_type":"video/mp4","url":"https://v/low.mp4?tag=1","bitrate":256000},
            {"content_type":"video/mp4","url":"https://v/high.mp4","bitrate":832000},
            {"content_type":"video/mp4","url":"https://v/same.mp4","bitrate":832000}]"""
        // The HLS variant is skipped despite its 9 Mbps bitrate; among the MP4s the highest
        // bitrate wins, and of two equal ones the first is kept.
        val media = t.parseTweet("""{"text":"第一行\n第二行","mediaDetails":[{"video_info":{"variants":$variants}}]}""", "1")
        // Only the tweet text's first line becomes the title.
        assertEquals("第一行", media.title)
        assertEquals("https://v/high.mp4", media.streamUrl)
        val named = t.parseTweet("""{"text":"","user":{"name":"N","screen_name":"s"},"mediaDetails":[{"video_info":{"variants":$variants}}]}""", "1")
        // With empty text, the title is built from the display name and the screen name.
        assertEquals("N（@s）的推文", named.title)
        val e = assertThrows(ExtractException::class.java) { t.parseTweet("""{"text":"x"}""", "1") }
        assertEquals("这条推文里没有视频（可能是图文推文，或已被删除）", e.message)
        // The token for this id is checked only by its prefix and by having no '0' or '.'.
        val token = t.syndicationToken("1000000000000000000")
        assertTrue(token.startsWith("2f9"))
        assertFalse(token.contains('0') || token.contains('.'))
    }

    @Test
    fun youtubeFallsBackToAudioThenSilentVideoAndNamesLogin() {
        val y = YouTubeExtractor()
        val adaptive = """"adaptiveFormats":[{"mimeType":"video/mp4","url":"https://g/v720","height":720,"bitrate":9},
            {"mimeType":"audio/mp4","url":"https://g/a","bitrate":1},{"mimeType":"audio/webm","bitrate":99}]"""
        // The only muxed format has no URL, so the audio with a URL is chosen over the 720p
        // adaptive video and over the higher-bitrate webm that lacks a URL; lengthSeconds arrives
        // as a string.
        val audio = y.parsePlayerResponse("""{"videoDetails":{"title":"歌","lengthSeconds":"212"},"streamingData":{"formats":[{"mimeType":"video/mp4"}],$adaptive}}""", "id")
        assertEquals(Triple("歌（音频）", "https://g/a", false), Triple(audio.title, audio.streamUrl, audio.isVideo))
        assertEquals(212_000L, audio.durationMs)
        // With only adaptive video available, the result is silent video, and with no videoDetails
        // it gets a default title.
        val silent = y.parsePlayerResponse("""{"streamingData":{"adaptiveFormats":[{"mimeType":"video/mp4","url":"https://g/v","height":360}]}}""", "id")
        assertEquals("YouTube 视频（仅画面，无声音）", silent.title)
        // LOGIN_REQUIRED is reported with the status's reason appended.
        val e = assertThrows(ExtractException::class.java) {
            y.parsePlayerResponse("""{"playabilityStatus":{"status":"LOGIN_REQUIRED","reason":"确认你不是机器人"}}""", "id")
        }
        assertEquals("YouTube 要求登录验证：确认你不是机器人", e.message)
        // The id is taken from a shorts path, and the query is dropped.
        assertEquals("dQw4w9WgXcQ", YouTubeExtractor.extractVideoId("https://www.youtube.com/shorts/dQw4w9WgXcQ?feature=share"))
    }
}
