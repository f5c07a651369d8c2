/*
 * Pure string helpers that turn shared text and scraped page content into usable URLs, titles and
 * file names, each working only on its input.
 */
package com.nornenix.player.data.extract

/**
 * 链接解析小工具：文件名清洗、标题提取、URL 反转义。
 */
object ExtractUtil {

    /**
     * Path separators, reserved characters and control characters are each replaced with a space.
     */
    private val ILLEGAL_FILE_CHARS = Regex("""[\\/:*?"<>|\x00-\x1F]""")

    /** 分享文本里提取 URL 的正则（平台分享常混杂中文）。 */
    private val URL_REGEX = Regex("""https?://[^\s\u4e00-\u9fff"'<>）,，。；；]*""")

    /** 把标题清洗成文件名：空白时用 fallback，最长 80 个字符。 */
    fun sanitizeFileName(title: String, fallback: String = "video"): String {
        val cleaned = title
            .replace(ILLEGAL_FILE_CHARS, " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
        val name = cleaned.ifBlank { fallback }
        // Cut to 80 characters and then trimmed again, so a cut that ends on a space yields fewer
        // than 80.
        return if (name.length > 80) name.substring(0, 80).trim() else name
    }

    /** 清洗网页里抠出的原始标题，空白时返回 fallback。 */
    fun cleanTitle(raw: String, fallback: String = ""): String {
        val stripped = raw.replace(Regex("""\s+"""), " ")
            .trim()
        return stripped.ifBlank { fallback }
    }

    /** 从一段可能含中文/前后缀的分享文字里提取第一个 http(s) 链接。 */
    fun firstUrl(text: String): String? =
        URL_REGEX.find(text)?.value

    /** 反转义网页里的 URL，并给以 // 开头的链接补上 https:。 */
    fun unescapeUrl(raw: String): String {
        val u = raw
            .replace("\\u0026", "&")
            .replace("\\u002F", "/")
            .replace("\\/", "/")
            .replace("\\u003D", "=")
            .replace("\\u003F", "?")

        return if (u.startsWith("//")) "https:$u" else u
    }
}
