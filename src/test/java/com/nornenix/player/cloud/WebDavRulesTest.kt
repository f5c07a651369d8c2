/*
 * Checks WebDavRepository and the WebDavUrl and WebDavXmlParser helpers. The first test covers how
 * a connection test reports each kind of failure. The second covers how a listing served under a
 * base path resolves hrefs, names and parents, first from the live server and then from a
 * hand-written multistatus answer.
 */
package com.nornenix.player.cloud

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nornenix.player.data.cloud.WebDavRepository
import com.nornenix.player.data.cloud.WebDavUrl
import com.nornenix.player.data.cloud.WebDavXmlParser
import com.nornenix.player.model.RemoteSource
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The WebDAV rules the cloud screen rests on (Robolectric for Android's XmlPullParser). */
@RunWith(AndroidJUnit4::class)
class WebDavRulesTest {
    @get:Rule val dav = RcloneWebDav()

    /**
     * Builds a throwaway RemoteSource for each call and blocks until testConnection returns its
     * Result.
     */
    private fun test(baseUrl: String, password: String = RcloneWebDav.PASS) = runBlocking {
        WebDavRepository().testConnection(RemoteSource(name = "t", baseUrl = baseUrl, username = RcloneWebDav.USER, password = password))
    }

    @Test
    fun testConnectionSaysWhy() {
        assertTrue(test(dav.baseUrl).isSuccess)
        assertTrue(test(dav.baseUrl, "wrong").exceptionOrNull()!!.message!!.contains("401"))
        // The .invalid top-level domain is reserved and never resolves, which gives the fixed
        // unknown-host message.
        assertEquals("找不到服务器主机，请检查地址", test("http://no-such-host.invalid/dav/").exceptionOrNull()?.message)
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        val closed = ServerSocket(0).use { it.localPort }
        assertTrue(test("http://127.0.0.1:$closed/").exceptionOrNull()!!.message!!.isNotBlank())
    }

    @Test
    fun listingUnderABasePathWithAbsoluteHrefsAndEncodedNames() {
        // rclone's own answer for a folder whose name needs encoding, served under a base path
        java.io.File(dav.root, "Movies/片 & 花").mkdirs()
        // The base URL ends in Movies with no trailing slash, so listings must resolve relative to
        // that path.
        val source = RemoteSource(name = "t", baseUrl = "${dav.baseUrl}Movies", username = RcloneWebDav.USER, password = RcloneWebDav.PASS)
        val repo = WebDavRepository()
        val root = WebDavUrl.rootPathOf(source.baseUrl)
        val top = runBlocking { repo.listDirectory(source, root) }.getOrThrow()
        // The asked folder itself is not listed, the new folder comes before the files, and its
        // name arrives decoded from the server's encoding.
        assertEquals(listOf("片 & 花", RcloneWebDav.VIDEO_1, RcloneWebDav.VIDEO_2, RcloneWebDav.TEXT), top.map { it.name })
        val inner = runBlocking { repo.listDirectory(source, top[0].href) }.getOrThrow()
        assertEquals(emptyList<String>(), inner.map { it.name })
        // The folder's parent resolves back to the root path.
        assertTrue(WebDavUrl.samePath(WebDavUrl.parentPath(top[0].href), root))

        // Servers that answer with absolute URLs, another prefix, no displayname and the asked
        // folder without its trailing slash
        val xml = """<?xml version="1.0"?><d:multistatus xmlns:d="DAV:">
            <d:response><d:href>https://nas.example:5006/dav/Movies</d:href><d:propstat><d:prop>
              <d:resourcetype><d:collection/></d:resourcetype></d:prop></d:propstat></d:response>
            <d:response><d:href>https://nas.example:5006/dav/Movies/Tom%20%26%20Jerry%20%E7%89%87.mkv</d:href>
              <d:propstat><d:prop><d:resourcetype/><d:getcontentlength>1234</d:getcontentlength></d:prop></d:propstat></d:response>
            <d:response><d:href>/dav/Movies/A%26B/</d:href><d:propstat><d:prop>
              <d:displayname>A &amp; B</d:displayname><d:resourcetype><d:collection/></d:resourcetype></d:prop></d:propstat></d:response>
            </d:multistatus>"""
        // The expected result: the self entry is dropped although its href is absolute and
        // unslashed, the absolute href is cut to its path, and a missing displayname falls back to
        // the decoded last segment. A missing length becomes 0, and a collection marks a
        // directory.
        val items = WebDavXmlParser.parse(xml, "/dav/Movies/")
        assertEquals(
            listOf(
                listOf("/dav/Movies/Tom%20%26%20Jerry%20%E7%89%87.mkv", "Tom & Jerry 片.mkv", false, 1234L),
                listOf("/dav/Movies/A%26B/", "A & B", true, 0L)
            ),
            items.map { listOf(it.href, it.name, it.isDirectory, it.sizeBytes) }
        )
        // fullUrl joins the server's origin with the stored path and keeps its encoding.
        assertEquals("https://nas.example:5006/dav/Movies/A%26B/", items[1].fullUrl(WebDavUrl.originOf("https://nas.example:5006/dav/")))
    }
}
