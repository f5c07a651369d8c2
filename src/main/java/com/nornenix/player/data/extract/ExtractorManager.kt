package com.nornenix.player.data.extract

/**
 * Dispatches a share link to the right [StreamExtractor].
 *
 * Extractors are tried in order; the first whose [StreamExtractor.supports]
 * matches handles the link.
 */
class ExtractorManager(
    val extractors: List<StreamExtractor> = defaultExtractors(),
) {

    /** Names surfaced in error messages so the user knows what we understand. */
    val supportedPlatforms: List<String> get() = extractors.map { it.platformName }

    /**
     * The first extractor whose supports() matches wins, so a broad matcher listed early hides
     * every extractor listed after it.
     */
    fun findExtractor(input: String): StreamExtractor? =
        extractors.firstOrNull { it.supports(input) }

    /**
     * Resolve [input] (a share link / copied text) to a playable [ExtractedMedia].
     * Returns a failure describing which platforms are understood when no
     * extractor matches, so the UI can render a helpful message.
     */
    suspend fun extract(input: String): Result<ExtractedMedia> {
        // With no match, the failure lists each platformName in list order, joined by "、".
        val extractor = findExtractor(input)
            ?: return Result.failure(
                ExtractException(
                    "无法识别的链接，目前支持：" + supportedPlatforms.joinToString("、"),
                ),
            )
        // The extractor's own Result is passed through unchanged, including its failures.
        return extractor.extract(input)
    }

    /**
     * The list order here is the order findExtractor tries them in.
     */
    companion object {
        /** Built-in extractors, in the order they are tried. */
        fun defaultExtractors(): List<StreamExtractor> = listOf(
            XiaohongshuExtractor(),
            KuaishouExtractor(),
            WechatChannelsExtractor(),
            DouyinExtractor(),
            BilibiliExtractor(),
            TwitterExtractor(),
            YouTubeExtractor(),
        )
    }
}
