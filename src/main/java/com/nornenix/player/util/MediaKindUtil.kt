package com.nornenix.player.util

import com.nornenix.player.model.MediaModel

object MediaKindUtil {
    private val VIDEO = setOf("mp4", "m4v", "mkv", "webm", "mov", "avi", "3gp", "flv", "ts", "wmv", "mpg", "mpeg")
    private val AUDIO = setOf("mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "wma", "amr")

    /** The media type a file name's extension stands for; null when it is not a media file. */
    fun kindOf(name: String): MediaModel.MediaType? {
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            in VIDEO -> MediaModel.MediaType.VIDEO
            in AUDIO -> MediaModel.MediaType.AUDIO
            else -> null
        }
    }
}
