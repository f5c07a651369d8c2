/*
 * Declares the three keys a playlist can be sorted by: title, duration and size.
 */
package com.nornenix.player.ui.playlist

enum class SortCriteria { TITLE, DURATION, SIZE }
