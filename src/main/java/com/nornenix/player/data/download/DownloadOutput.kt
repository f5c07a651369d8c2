/*
 * Gives a download somewhere to write. It prefers a pending MediaStore entry and falls back to a
 * plain file in app storage when the insert fails. Callers write through openStream, then call
 * commit to publish the result or discard to remove the partial entry or file. Because the
 * constructor is private and only create calls it, exactly one of mediaUri and file is set.
 */
package com.nornenix.player.data.download

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class DownloadOutput private constructor(
    private val context: Context,
    private val mediaUri: Uri?,
    private val file: File?,
    private val displayPath: String
) {
    /**
     * Uses the MediaStore content URI when there is one, otherwise a file URI built from the
     * fallback file.
     */
    val playableUri: String
        get() = mediaUri?.toString() ?: Uri.fromFile(file).toString()

    @Throws(IOException::class)
    fun openStream(): OutputStream {
        // A null stream from the resolver is turned into an IOException, so callers handle a
        // single failure type.
        mediaUri?.let { return context.contentResolver.openOutputStream(it, "w")
            ?: throw IOException("无法写入下载文件（媒体库拒绝写入）") }
        val target = file ?: throw IOException("无法写入下载文件")
        // Creates the folder on first use, because FileOutputStream fails when the parent
        // directory is missing.
        target.parentFile?.mkdirs()
        return FileOutputStream(target)
    }

    fun commit(): DownloadOutput {
        mediaUri?.let { uri ->
            val values = ContentValues().apply {
                // Clearing IS_PENDING makes the entry visible to other apps. Update failures are
                // swallowed, so commit still returns this.
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            runCatching { context.contentResolver.update(uri, values, null, null) }
        }
        return this
    }

    fun discard() {
        // Errors are ignored so discard can run during cleanup without throwing.
        mediaUri?.let { uri -> runCatching { context.contentResolver.delete(uri, null, null) } }
        file?.let { runCatching { it.delete() } }
    }

    fun path(): String = displayPath

    companion object {
        fun create(context: Context, task: DownloadTask): DownloadOutput {
            val collection = if (task.isVideo) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            val relativePath = if (task.isVideo) {
                Environment.DIRECTORY_MOVIES + "/播放器"
            } else {
                Environment.DIRECTORY_MUSIC + "/播放器"
            }
            val mime = if (task.isVideo) "video/mp4" else "audio/mp4"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, task.fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                // The entry stays pending, hidden from other apps, until commit clears the flag.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // Whether insert throws or returns null, the code falls through to the app-storage
            // fallback below.
            val mediaUri = runCatching { context.contentResolver.insert(collection, values) }
                .getOrNull()
            if (mediaUri != null) {
                return DownloadOutput(context, mediaUri, null, "$relativePath/${task.fileName}")
            }

            // Fallback: app-specific external storage when the MediaStore insert yields no entry.
            val base = context.getExternalFilesDir(
                if (task.isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_MUSIC
            ) ?: context.filesDir
            val target = File(File(base, "播放器"), task.fileName)
            return DownloadOutput(context, null, target, target.absolutePath)
        }
    }
}
