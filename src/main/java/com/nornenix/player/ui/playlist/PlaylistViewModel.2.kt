package com.nornenix.player.ui.playlist

import com.nornenix.player.data.db.entities.PlaylistItemEntity

/** 带下标的 mapNotNull：丢弃 transform 返回的 null。 */
private fun <T, R> List<T>.mapNotNullIndexed(transform: (Int, T) -> R?): List<R> {
    val out = ArrayList<R>(size)
    forEachIndexed { i, item -> transform(i, item)?.let { out.add(it) } }
    return out
}

/** 以 index 为原点上下移动：direction 为 -1 上移 / +1 下移。返回新的 ID 列表。 */
fun reorderSwap(ids: List<Long>, index: Int, direction: Int): List<Long> {
    val swap = index + direction
    // Moving the first item up or the last item down returns the input list itself.
    if (index < 0 || swap !in ids.indices) return ids
    return ids.toMutableList().also {
        val tmp = it[index]; it[index] = it[swap]; it[swap] = tmp
    }
}

/** 拖拽移动：把 from 位置移到 to 位置。 */
fun reorderByIndex(ids: List<Long>, from: Int, to: Int): List<Long> {
    if (from !in ids.indices || to !in ids.indices || from == to) return ids
    // After removeAt, to is still a valid insert slot: [a,b,c] moved 0 to 2 gives [b,c,a].
    return ids.toMutableList().also { val m = it.removeAt(from); it.add(to, m) }
}

/** 按标准排序，返回排序后的 ID 列表。 */
fun sortPlaylistItems(
    items: List<PlaylistItemEntity>,
    criteria: SortCriteria,
    ascending: Boolean,
): List<Long> {
    val sorted = when (criteria) {
        SortCriteria.TITLE -> items.sortedBy { it.title.lowercase() }
        SortCriteria.DURATION -> items.sortedBy { it.durationMs }
        SortCriteria.SIZE -> items.sortedBy { it.sizeBytes }
    }
    // sortedBy is stable, so reversing for descending lists equal keys in reverse input order.
    return if (ascending) sorted.map { it.id } else sorted.reversed().map { it.id }
}
