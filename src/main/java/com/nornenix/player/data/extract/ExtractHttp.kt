/*
 * Builds and runs HTTP requests for link extraction through one lazily created OkHttp client that
 * follows redirects and keeps cookies in a process-wide in-memory store. getString and postJson
 * both switch to the IO dispatcher and pass a request factory to execute, which returns the body
 * text or throws ExtractException. Cookies saved from any response are sent with later requests
 * whose URL they match until they expire, and cookieSummary reads the same store. Every request
 * starts with the desktop browser User-Agent, which caller headers can replace.
 */
package com.nornenix.player.data.extract

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * 解析用的 OkHttp 封装：用 CookieJar 自动管理 Cookie，默认带桌面浏览器 UA。
 */
object ExtractHttp {

    const val MOBILE_UA =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_5 like Mac OS X) AppleWebKit/605.1.15 " +
            "(KHTML, like Gecko) Version/17.5 Mobile/15E148 Safari/604.1"

    const val BROWSER_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

    const val DOUYIN_UA =
        "Mozilla/5.0 (Linux; Android 13; SM-S9180 Build/TP1A.220624.014; wv) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Version/4.0 Chrome/119.0.0.0 Mobile Safari/537.36"

    const val YOUTUBE_ANDROID_UA =
        "com.google.android.youtube/20.10.38 (Linux; U; Android 14; GB) gzip"

    /**
     * Outer key is the cookie domain and inner key is name|domain|path, so a cookie received again
     * with the same name, domain and path replaces the stored one.
     */
    private val cookieStore = ConcurrentHashMap<String, MutableMap<String, okhttp3.Cookie>>()

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<okhttp3.Cookie>) {
            cookies.forEach { cookie ->
                cookieStore.getOrPut(cookie.domain) { ConcurrentHashMap() }[
                    "${cookie.name}|${cookie.domain}|${cookie.path}"
                ] = cookie
            }
        }

        override fun loadForRequest(url: HttpUrl): List<okhttp3.Cookie> {
            val now = System.currentTimeMillis()
            // Each request scans every stored cookie across all domains, skipping those whose
            // expiry time has passed.
            return cookieStore.values.flatMap { it.values }.filter { cookie ->
                cookie.expiresAt > now && cookie.matches(url)
            }
        }
    }

    /**
     * Built on first use; the 15 s connect and 20 s read timeouts surface as
     * SocketTimeoutException inside execute.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    fun cookieSummary(): List<String> =
        cookieStore.values.flatMap { it.values }.map { "${it.name}@${it.domain}" }.sorted()

    fun request(url: String, headers: Map<String, String> = emptyMap()): Request {
        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", BROWSER_UA)
        // header() replaces an existing value, so a caller passing User-Agent, such as MOBILE_UA,
        // overrides BROWSER_UA.
        headers.forEach { (k, v) -> builder.header(k, v) }
        return builder.build()
    }

    /**
     * 在 IO 线程执行请求；[onFinalUrl] 回调返回跟随重定向后的最终 URL。
     * 网络错误统一转成 [ExtractException]，不抛 OkHttp 原生异常。
     */
    suspend fun getString(
        url: String,
        headers: Map<String, String> = emptyMap(),
        onFinalUrl: ((String) -> Unit)? = null
    ): String = withContext(Dispatchers.IO) { execute({ request(url, headers) }, onFinalUrl) }

    suspend fun postJson(
        url: String,
        jsonBody: RequestBody,
        headers: Map<String, String> = emptyMap()
    ): String = withContext(Dispatchers.IO) {
        execute({
            val builder = Request.Builder().url(url).post(jsonBody).header("User-Agent", BROWSER_UA)
            headers.forEach { (k, v) -> builder.header(k, v) }
            builder.build()
        }, null)
    }

    /** [request] is built inside the try, so a malformed link also ends as an [ExtractException]. */
    private fun execute(request: () -> Request, onFinalUrl: ((String) -> Unit)?): String =
        try {
            client.newCall(request()).execute().use { resp ->
                onFinalUrl?.invoke(resp.request.url.toString())
                // The body is read before the status check, and the final URL has already been
                // reported, even for error responses.
                val body = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    throw ExtractException("${resp.code}")
                }
                body
            }
        } catch (e: ExtractException) {
            // Rethrown unchanged so the status-code message raised inside the block is kept.
            throw e
        } catch (e: UnknownHostException) {
            throw ExtractException("")
        } catch (e: SocketTimeoutException) {
            throw ExtractException("")
        } catch (e: IOException) {
            // UnknownHostException and SocketTimeoutException are IOException subclasses, so their
            // catches must come before this one.
            throw ExtractException(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL string.
            throw ExtractException("链接格式不正确")
        }
}
