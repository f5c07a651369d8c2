package com.nornenix.player.data.cloud

data class WebDavItem(
    val href: String,
    val name: String,
    val isDirectory: Boolean,
    val sizeBytes: Long = 0L,
    val contentType: String = "",
    val lastModified: String = "",
) {
    /** Full URL: the server origin followed by href. */
    fun fullUrl(origin: String): String = origin + href
}
