package com.nornenix.player.data.extract

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide mapping from a media host to the request headers its extractor
 * required. Headers are registered per stream host and looked up by host.
 */
object PlaybackHeaderStore {
    private val hostHeaders = ConcurrentHashMap<String, Map<String, String>>()

    fun registerFor(streamUrl: String, headers: Map<String, String>) {
        // Empty headers are never stored, so an earlier entry for that host stays.
        if (headers.isEmpty()) return
        val host = streamUrl.toHttpUrlOrNull()?.host ?: return
        // A later registration for the same host replaces the earlier one.
        hostHeaders[host] = headers
    }

    /**
     * Exact host match only. Subdomains get no entry of their own.
     */
    fun headersFor(host: String): Map<String, String>? = hostHeaders[host]
}
