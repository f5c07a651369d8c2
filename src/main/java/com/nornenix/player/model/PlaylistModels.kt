/*
 * Converts stored playlist rows into playlist models, then turns a playlist item into the playback
 * model, so database entities reach the player through these two steps.
 */
package com.nornenix.player.model

import com.nornenix.player.data.db.entities.PlaylistEntity
import com.nornenix.player.data.db.entities.PlaylistItemEntity

fun PlaylistEntity.toModel(itemCount: Int): Playlist = Playlist(
    id = id,
    name = name,
    itemCount = itemCount,
    folderName = folderName,
    sourceUri = sourceUri,
    updatedAt = updatedAt
)

fun PlaylistItemEntity.toModel(): PlaylistItem = PlaylistItem(
    id = id,
    playlistId = playlistId,
    position = position,
    title = title,
    uri = uri,
    mimeType = mimeType,
    isVideo = mediaType != "AUDIO",
    durationMs = durationMs,
    sizeBytes = sizeBytes
)

fun PlaylistItem.toMediaModel(playlistName: String): MediaModel = MediaModel(
    key = "doc://$uri",
    title = title,
    type = if (isVideo) {
        MediaModel.MediaType.VIDEO
    } else {
        MediaModel.MediaType.AUDIO
    },
    source = MediaModel.SourceType.LOCAL,
    uri = uri,
    durationMs = durationMs,
    sizeBytes = sizeBytes,
    folderPath = playlistName
)
