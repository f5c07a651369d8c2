package com.nornenix.player.data.extract

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Extracts a playable [ExtractedMedia] from a shared link.
 *
 * Each platform implements one extractor. The [ExtractorManager] picks the
 * extractor whose [supports] matches the user input.
 */
interface StreamExtractor {

    /** Human-readable platform name. */
    val platformName: String

    /** True if this extractor understands the given link / copied text. */
    fun supports(input: String): Boolean

    /** Resolve the link to a direct stream. */
    suspend fun extract(input: String): Result<ExtractedMedia>
}

/** Safely take the host of a URL-ish string, or null. */
fun String.hostOrNull(): String? = toHttpUrlOrNull()?.host
