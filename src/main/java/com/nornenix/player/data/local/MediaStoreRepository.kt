/*
 * Lists device videos or audio through MediaStore as MediaModel entries, newest modification
 * first. scanVideos and scanAudios each pick the external-volume collection and run the shared
 * query on the IO dispatcher. query builds a content URI from each row id and keys each item by
 * its file path through MediaKeyUtil.
 */
package com.nornenix.player.data.local

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.nornenix.player.model.MediaModel
import com.nornenix.player.util.MediaKeyUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通过 MediaStore 扫描设备上的真实音视频文件。
 */
class MediaStoreRepository(private val context: Context) {

    suspend fun scanVideos(): List<MediaModel> = withContext(Dispatchers.IO) {
        val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        query(collection, MediaModel.MediaType.VIDEO)
    }

    suspend fun scanAudios(): List<MediaModel> = withContext(Dispatchers.IO) {
        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        query(collection, MediaModel.MediaType.AUDIO)
    }

    private fun query(collection: Uri, type: MediaModel.MediaType): List<MediaModel> {
        // DATE_MODIFIED is only used for ordering and is never read from the cursor.
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.DATE_MODIFIED
        )
        val sortOrder = "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
        val out = ArrayList<MediaModel>(256)
        try {
            // A null cursor leaves the list empty.
            context.contentResolver.query(collection, projection, null, null, sortOrder)?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val titleCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val durCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION)
                val sizeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                val dataCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                val relCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    // Rows without a file path are skipped because the key is derived from that
                    // path.
                    val path = c.getString(dataCol) ?: continue
                    // The title falls back to DISPLAY_NAME, then to the path's last segment, so
                    // "/storage/x/clip.mp4" gives "clip.mp4".
                    val title = c.getString(titleCol) ?: c.getString(nameCol) ?: path.substringAfterLast('/')
                    // Row id 42 becomes the collection URI followed by "/42".
                    val itemUri = ContentUris.withAppendedId(collection, id)
                    out += MediaModel(
                        key = MediaKeyUtil.key(path),
                        title = title,
                        type = type,
                        source = MediaModel.SourceType.LOCAL,
                        uri = itemUri.toString(),
                        durationMs = c.getLong(durCol),
                        sizeBytes = c.getLong(sizeCol),
                        folderPath = c.getString(relCol)?.trimEnd('/') ?: "",
                        contentId = id
                    )
                }
            }
        } catch (_: Throwable) {
            // 查询失败时返回已读取到的条目
        }
        return out
    }
}
