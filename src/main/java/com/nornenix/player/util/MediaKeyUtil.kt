package com.nornenix.player.util

object MediaKeyUtil {
    /** The media key of a local file, from its path: the same file always gets the same key. */
    fun key(path: String): String = "local://$path"
}
