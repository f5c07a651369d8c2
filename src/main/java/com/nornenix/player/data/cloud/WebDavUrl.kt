/*
 * Splits a WebDAV base URL into origin and path part and works on path parts with plain string
 * operations. Request URLs are originOf plus a path from rootPathOf, childPath or pathOfHref.
 * Directory paths end with "/", and childPath encodes names while displayName decodes them.
 */
package com.nornenix.player.data.cloud

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * WebDAV URL 与路径的纯函数式处理。
 *
 * 约定：
 * - 由一个基础 URL 描述根路径（含子目录），
 *   如 "https://dav.example.com/remote.php/dav/files/me/"。
 * - 内部统一用 "路径部分"（如 "/remote.php/dav/files/me/Movies/"）表示目录，
 *   以 "/" 结尾表示目录；不含 scheme/host/port。
 * - 完整请求 URL = originOf(base) + 路径。
 * - PROPFIND 响应的 <href> 可能是绝对 URL 或绝对路径，统一解析为路径部分。
 */
object WebDavUrl {

    /** "https://host:port" 形式的源（含端口，无尾斜杠）。 */
    fun originOf(baseUrl: String): String {
        val u = baseUrl.trim().trimEnd('/')
        val schemeEnd = u.indexOf("://")
        if (schemeEnd <= 0) return u
        val hostPart = u.substring(schemeEnd + 3)
        val firstSlash = hostPart.indexOf('/')
        return if (firstSlash < 0) u else u.substring(0, schemeEnd + 3 + firstSlash)
    }

    /** 基础地址对应的路径部分，统一以 "/" 结尾。无路径时为 "/"。 */
    fun rootPathOf(baseUrl: String): String {
        val u = baseUrl.trim().trimEnd('/')
        val schemeEnd = u.indexOf("://")
        if (schemeEnd <= 0) return "/"
        val rest = u.substring(schemeEnd + 3)
        val slash = rest.indexOf('/')
        if (slash < 0) return "/"
        val path = rest.substring(slash)
        return if (path.endsWith("/")) path else "$path/"
    }

    /** 把绝对 URL 或路径统一解析为路径部分。 */
    fun pathOfHref(href: String): String {
        val t = href.trim()
        return when {
            t.startsWith("http://") || t.startsWith("https://") -> {
                val rest = t.substring(t.indexOf("://") + 3)
                val slash = rest.indexOf('/')
                // The host is skipped; a URL with no path maps to "/".
                if (slash < 0) "/" else rest.substring(slash)
            }
            t.startsWith("/") -> t
            else -> "/$t"
        }
    }

    /** 给定目录路径，返回其父目录路径（以 "/" 结尾）。 */
    fun parentPath(path: String): String {
        val p = path.trimEnd('/')
        val slash = p.lastIndexOf('/')
        // e.g. "/a/b/" gives "/a/", and "/a/" gives "/".
        return if (slash <= 0) "/" else p.substring(0, slash + 1)
    }

    /** 给定目录或文件路径，取显示用的文件名（对 "/" 取 "/"）。 */
    fun displayName(path: String): String {
        val seg = path.trimEnd('/').substringAfterLast('/')
        val decoded = decode(seg)
        // The root trims to an empty segment, so "/" is shown.
        return if (decoded.isEmpty()) "/" else decoded
    }

    /** 在目录路径下拼接子项（自动确保目录以 / 结尾，子项名做 URL 编码）。 */
    fun childPath(dir: String, name: String): String {
        val d = if (dir.endsWith("/")) dir else "$dir/"
        return d + encode(name)
    }

    /**
     * Malformed percent escapes make URLDecoder throw; the raw segment is then kept.
     */
    fun decode(s: String): String = runCatching {
        URLDecoder.decode(s, StandardCharsets.UTF_8.name())
    }.getOrDefault(s)

    /**
     * Form encoding turns a space into "+", which becomes "%20" here, e.g. "a b" becomes "a%20b".
     */
    fun encode(s: String): String =
        URLEncoder.encode(s, StandardCharsets.UTF_8.name()).replace("+", "%20")

    /** 比较两个路径是否代表同一项（忽略尾斜杠差异）。 */
    fun samePath(a: String, b: String): Boolean =
        a.trimEnd('/') == b.trimEnd('/')
}
