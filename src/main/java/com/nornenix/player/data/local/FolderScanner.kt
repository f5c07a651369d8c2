/*
 * Finds playable audio and video documents inside a folder tree the user granted through the
 * Storage Access Framework, and offers helpers for a single document and for tree URIs. scanTree
 * walks the tree depth-first on the IO dispatcher and collects ScannedFile entries that pass
 * isPlayableDocument. readDocumentMeta applies the same test to one URI. The walk is bounded by
 * MAX_DEPTH nesting and MAX_FILES results. persistPermission and treeDisplayName work on URIs
 * alone and share no state with scanning.
 */
package com.nornenix.player.data.local

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import com.nornenix.player.util.MediaKindUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通过 SAF（ACTION_OPEN_DOCUMENT_TREE）选出的文件夹树，递归扫描真实音视频文件。
 */
object FolderScanner {

    /**
     * Size comes from DocumentFile.length or the SIZE column, and mimeType is empty when the
     * provider reports none.
     */
    data class ScannedFile(
        val uri: Uri,
        val name: String,
        val mimeType: String,
        val sizeBytes: Long
    )

    /** 递归扫描，返回所有可识别的真实音视频文档 */
    suspend fun scanTree(
        context: Context,
        treeUri: Uri,
        onProgress: (Int) -> Unit = {}
    ): List<ScannedFile> = withContext(Dispatchers.IO) {
        // A tree URI that DocumentFile cannot wrap yields an empty list rather than an error.
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return@withContext emptyList()
        val out = ArrayList<ScannedFile>(64)
        var visited = 0
        fun walk(dir: DocumentFile, depth: Int) {
            // The root is depth 0, so directories down to depth 12 are listed and a depth-13
            // subdirectory returns at once.
            if (depth > MAX_DEPTH || out.size >= MAX_FILES) return
            // A listing failure skips only that directory, so the rest of the tree is still
            // scanned.
            val children = try { dir.listFiles() } catch (_: Throwable) { emptyArray<DocumentFile>() }
            for (child in children) {
                // Checked again for each child so the 2000 cap holds in the middle of a large
                // directory, not only on entry.
                if (out.size >= MAX_FILES) return
                if (child.isDirectory) {
                    walk(child, depth + 1)
                } else if (child.isFile) {
                    // A nameless file jumps past the visited counter, so it never triggers a
                    // progress report.
                    val name = child.name ?: continue
                    val mime = child.type
                    if (isPlayableDocument(mime, name)) {
                        out += ScannedFile(
                            uri = child.uri,
                            name = name,
                            mimeType = mime ?: "",
                            sizeBytes = child.length()
                        )
                    }
                }
                // Directories and files both count, so after 100 children with 7 matches
                // onProgress receives 7.
                visited++
                if (visited % 50 == 0) onProgress(out.size)
            }
        }
        walk(root, 0)
        // The final report delivers the last count even when the total of children is not a
        // multiple of 50.
        onProgress(out.size)
        out
    }

    /** 单个真实媒体文档的元信息提取 */
    fun readDocumentMeta(context: Context, uri: Uri): ScannedFile? {
        // Any failure, including a missing column from getColumnIndexOrThrow, ends in null.
        return try {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null
            )?.use { c ->
                if (!c.moveToFirst()) return null
                val name = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    ?: uri.lastPathSegment ?: "未知文件"
                // A null SIZE becomes 0 instead of failing.
                val size = if (c.isNull(c.getColumnIndexOrThrow(OpenableColumns.SIZE))) 0L
                else c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE))
                val mime = context.contentResolver.getType(uri) ?: ""
                if (!isPlayableDocument(mime, name)) return null
                ScannedFile(uri, name, mime, size)
            }
        } catch (_: Throwable) { null }
    }

    fun isPlayableDocument(mimeType: String?, name: String): Boolean {
        val mime = mimeType ?: ""
        // A video or audio MIME prefix is enough, and a null or other MIME falls back to checking
        // the name with MediaKindUtil.
        if (mime.startsWith("video/") || mime.startsWith("audio/")) return true
        // 扩展名兜底
        return MediaKindUtil.kindOf(name) != null
    }

    /** 持久化该 URI 的读权限（可选写权限） */
    fun persistPermission(context: Context, uri: Uri, writable: Boolean = false) {
        try {
            // With writable true the flags combine read and write, otherwise read only.
            val flags = (if (writable) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0) or
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            context.contentResolver.takePersistableUriPermission(uri, flags)
        } catch (_: Throwable) { /* 无法持久化时忽略 */ }
    }

    /** 从 tree uri 提取用于展示的文件夹名（best effort） */
    fun treeDisplayName(treeUri: Uri): String {
        val path = treeUri.toString()
        // A tree id such as "primary%3AMusic%2FLive" decodes to "primary:Music/Live" and yields
        // "Music/Live", and an empty segment yields the default label.
        val seg = Uri.decode(path.substringAfter("tree/").substringBefore('/'))
        return seg.substringAfterLast(':').takeIf { it.isNotEmpty() }
            ?: seg.substringAfterLast('/').ifEmpty { "文件夹" }
    }

    private const val MAX_FILES = 2000
    private const val MAX_DEPTH = 12
}
