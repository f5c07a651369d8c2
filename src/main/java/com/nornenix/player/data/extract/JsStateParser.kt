/*
 * Turns JavaScript state embedded in page text into JSON trees and reads values out of them. A
 * caller first cuts out an object literal, either by brace matching after a marker or through a
 * regex capture group. Then parse rewrites undefined, NaN, Infinity and new Set/new Map constructs
 * so the lenient Json instance can read the text, giving null on any failure. The resulting tree
 * can be flattened into path/value string pairs for predicate search, or read field by field with
 * helpers that return null on any type mismatch.
 */
package com.nornenix.player.data.extract

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * JS 全局状态解析原语（纯函数）。
 *
 * 三类典型抽取入口（从易到难）：
 *  1. 直接赋值（`window.__NP__ = {…}` / `<script id="__NUXT__"
 *     type="application/json">{…}</script>`）→ [extractAssigned] (marker
 *     模式) 或 [extractByRegex] （自带分组的整段匹配）。
 *  2. Map(…) / Set(…) / undefined / NaN / Infinity →
 *     [sanitizeJsLiterals] 一次清洗后 [parse] 即可用 Json 解析。
 *  3. 状态树深度不确定 → [walkStrings] DFS 摊平所有字符串叶子，配合
 *     [findString] 用谓词挑出关键字段。
 *
 * 该对象不依赖 Android / Jsoup。
 */
object JsStateParser {

    /**
     * isLenient lets parseToJsonElement accept unquoted keys and string values, which page scripts
     * often contain.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // -- 1. JS 对象字面量裸块提取 -------------------------------------------

    /**
     * 从脚本文本中按 `marker` 定位 `{`，用大括号深度匹配（感知字符串与转义）
     * 截取完整对象字面量。marker 如 `window.__NP__ = `、`__INITIAL_STATE__ = `。
     * 找不到 marker 或对象未闭合时返回 null。
     */
    fun extractAssigned(html: String, marker: String): String? {
        val anchor = html.indexOf(marker).takeIf { it >= 0 } ?: return null
        // The search for '{' starts after the marker, so any text between the marker and the first
        // brace is skipped.
        val start = html.indexOf('{', anchor + marker.length).takeIf { it >= 0 } ?: return null
        var depth = 0
        // Only double quotes switch string mode, so braces inside single-quoted strings are
        // counted as structure.
        var inString = false
        var escaped = false
        for (i in start until html.length) {
            val c = html[i]
            if (inString) {
                when {
                    // The escape flag consumes exactly one character after a backslash, so an
                    // escaped quote does not end the string.
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
                continue
            }
            when (c) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> {
                    // For {"a":{"b":"}"}}, the quoted brace is ignored and depth runs 1, 2, 1, 0,
                    // so the whole literal is returned.
                    depth--
                    if (depth == 0) return html.substring(start, i + 1)
                }
            }
        }
        // Reached when the text ends while depth is still above zero.
        return null
    }

    /**
     * 以带捕获组的正则整段匹配，返回组 1。适合形态独特的嵌入
     * （如 `<script id="__NUXT__" type="application/json">…</script>`）。
     */
    fun extractByRegex(html: String, regex: Regex): String? =
        regex.find(html)?.groupValues?.getOrNull(1)

    // -- 2. JS 字面量 → 合法 JSON 清洗 --------------------------------------

    /**
     * 将浏览器源码风格的 JS 字面量清洗为可被 JSON 解析的文本：
     * `undefined`/`NaN`/`Infinity` → `null`，`new Set(...)`/`new Map(...)`
     * 替换为 `[]`/`{}`。
     */
    fun sanitizeJsLiterals(raw: String): String {
        var s = raw
        // The lookarounds leave "undefined" as a quoted JSON value and words such as isundefined
        // untouched.
        s = s.replace(UNDEFINED_REGEX, "null")
        s = s.replace(NAN_REGEX, "null")
        // Each replacement removes the whole span from "new" through the matching closing bracket,
        // including its arguments.
        s = stripConstruct(s, "Set", "[]")
        s = stripConstruct(s, "Map", "{}")
        return s
    }

    /** 清洗后用 lenient Json 解析；解析失败返回 null。 */
    fun parse(raw: String): JsonElement? = runCatching {
        // Any exception from malformed text becomes null through runCatching.
        json.parseToJsonElement(sanitizeJsLiterals(raw))
    }.getOrNull()

    /** marker 抽取 +[parse] 的组合语法糖。 */
    fun parseAssigned(html: String, marker: String): JsonElement? =
        extractAssigned(html, marker)?.let { parse(it) }

    // -- 3. DFS 字符串扁平化 -------------------------------------------------

    /** DFS 摊平所有 JSON 字符串叶子，返回 (json 路径, 值)。路径如 `/a/b[0]`。 */
    fun walkStrings(root: JsonElement): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        fun visit(e: JsonElement, path: String) {
            when (e) {
                is JsonObject -> e.forEach { (k, v) -> visit(v, "$path/$k") }
                is JsonArray -> e.forEachIndexed { i, v -> visit(v, "$path[$i]") }
                is JsonPrimitive -> if (e.isString) out.add(path to e.content)
            }
        }
        // The root path is empty, so a top-level key a becomes "/a" and a top-level array element
        // becomes "[0]".
        visit(root, "")
        return out
    }

    /** 在 [root] 的所有字符串叶子中找到首个满足 [predicate] 的值。 */
    fun findString(root: JsonElement, predicate: (path: String, value: String) -> Boolean): String? =
        walkStrings(root).firstOrNull { (p, v) -> predicate(p, v) }?.second

    // -- JsonObject 安全取值 -------------------------------------------------

    fun obj(element: JsonElement?, key: String): JsonObject? = (element as? JsonObject)?.get(key) as? JsonObject
    /**
     * Number and boolean primitives come back as their text, and JSON null comes back as null.
     */
    fun str(element: JsonElement?, key: String): String? = (element as? JsonObject)?.get(key)?.let { (it as? JsonPrimitive)?.contentOrNull }
    /**
     * Quoted digits such as "123" also convert, while a decimal such as 1.5 gives null.
     */
    fun long(element: JsonElement?, key: String): Long? = (element as? JsonObject)?.get(key)?.let { (it as? JsonPrimitive)?.contentOrNull?.toLongOrNull() }

    /** 取数组字段；为 JsonArray 时返回，否则 null。 */
    fun array(element: JsonElement?, key: String): JsonArray? = (element as? JsonObject)?.get(key) as? JsonArray

    // -- 内部工具 ------------------------------------------------------------

    private fun stripConstruct(text: String, keyword: String, replacement: String): String {
        var s = text
        val needle = "new $keyword"
        // 迭代次数有界，防御未闭合括号导致死循环。
        var guard = 0
        // At most 32 constructs are replaced per keyword, and any later occurrences stay in the
        // text.
        while (guard++ < 32) {
            val idx = s.indexOf(needle).takeIf { it >= 0 } ?: break
            val open = s.indexOf('(', idx).takeIf { it >= 0 } ?: break
            var depth = 0
            var end = -1
            // Parentheses, brackets and braces share one depth counter, and brackets inside quoted
            // strings are counted too.
            for (i in open until s.length) {
                when (s[i]) {
                    '(', '[', '{' -> depth++
                    ')', ']', '}' -> {
                        depth--
                        if (depth == 0) {
                            end = i
                            break
                        }
                    }
                }
            }
            // An unclosed construct stops all further stripping for this keyword.
            if (end < 0) break
            // For example, {"s":new Set([1,2])} becomes {"s":[]}.
            s = s.substring(0, idx) + replacement + s.substring(end + 1)
        }
        return s
    }

    private val UNDEFINED_REGEX = Regex("""(?<![\w"'])undefined(?![\w"'])""")
    /**
     * Matching -?Infinity removes a leading minus sign too, so -Infinity becomes null rather than
     * -null.
     */
    private val NAN_REGEX = Regex("""(?<![\w"'])(?:NaN|-?Infinity)(?![\w"'])""")
}
