/*
 * Sends WebDAV PROPFIND requests over OkHttp to either check that a server is reachable or list a
 * directory. Both public methods run on the IO dispatcher and call the shared propfind helper.
 * They wrap any thrown exception in a Result, so callers get a failure value rather than an
 * exception. propfind joins the base URL's origin with a path part, sends a fixed property request
 * and turns HTTP and network failures into CloudException.
 */
package com.nornenix.player.data.cloud

import com.nornenix.player.model.RemoteSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * 基于 OkHttp 的 WebDAV 列目录 + 连通性测试。
 *
 * - 列目录：PROPFIND Depth:1，解析 207 multistatus XML。
 * - 测试连接：PROPFIND Depth:0 到 baseUrl 根路径，2xx/207 视为通过。
 *
 * 公开方法均为 suspend，在 IO 线程执行网络请求。
 */
class WebDavRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
) {

    /** 测试源是否可连通（不抛异常，返回 Result）。 */
    suspend fun testConnection(source: RemoteSource): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Depth "0" asks only about the root resource itself, so valid credentials are enough
            // to succeed; the response body is discarded.
            propfind(source, WebDavUrl.rootPathOf(source.baseUrl), "0")
            Unit
        }
    }

    /**
     * 列出 [path] 目录内容（Depth:1），按文件夹在前、名称排序。
     * [path] 为对路径部分的绝对 URI 路径（如 "/remote.php/dav/files/me/"）。
     */
    suspend fun listDirectory(source: RemoteSource, path: String): Result<List<WebDavItem>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = propfind(source, path, "1")
                // compareByDescending puts directories (true) before files; ties are ordered by
                // name ignoring case, e.g. "b.mkv" before "C.mkv".
                WebDavXmlParser.parse(body, path)
                    .sortedWith(
                        compareByDescending<WebDavItem> { it.isDirectory }
                            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                    )
            }
        }

    private fun propfind(source: RemoteSource, path: String, depth: String): String {
        val origin = WebDavUrl.originOf(source.baseUrl)
        val url = origin + path
        val xml = """<?xml version="1.0" encoding="utf-8"?>
<propfind xmlns="DAV:">
  <prop>
    <displayname/>
    <resourcetype/>
    <getcontentlength/>
    <getcontenttype/>
    <getlastmodified/>
  </prop>
</propfind>"""
        val request = Request.Builder()
            .url(url)
            .method("PROPFIND", xml.toRequestBody("application/xml; charset=utf-8".toMediaType()))
            .header("Depth", depth)
            .apply {
                // The Basic auth header is sent only when a username is given; the username is
                // trimmed, the password is sent as entered.
                if (source.username.isNotBlank()) {
                    header("Authorization", Credentials.basic(source.username.trim(), source.password))
                }
            }
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful && response.code != 207) {
                    throw CloudException(
                        when (response.code) {
                            401, 403 -> "${response.code}），请检查用户名和密码"
                            404 -> "目录不存在（404），请确认地址中的路径部分"
                            else -> "${response.code}"
                        }
                    )
                }
                // A missing body becomes an empty string.
                response.body?.string().orEmpty()
            }
        } catch (e: CloudException) {
            throw e
        } catch (e: UnknownHostException) {
            // This catch comes before the generic IOException one, a superclass of this exception,
            // so the more specific message wins.
            throw CloudException("找不到服务器主机，请检查地址")
        } catch (e: SocketTimeoutException) {
            throw CloudException("连接超时，请确认服务器已启动且网络可达")
        } catch (e: IllegalArgumentException) {
            throw CloudException("")
        } catch (e: IOException) {
            throw CloudException(e.message ?: "")
        }
    }

    /**
     * Carries a user-facing message that the public methods' runCatching turns into a failed
     * Result.
     */
    class CloudException(message: String) : Exception(message)
}
