// Stands in for the device's media database (MediaStore, authority "media") under Robolectric:
// the Video and Audio collections over a folder of real media files, with the query
// MediaStoreRepository makes and the insert / openFile / update / delete DownloadOutput makes.
package com.nornenix.player.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.nornenix.player.model.MediaModel
import com.nornenix.player.util.MediaKindUtil
import org.robolectric.Robolectric
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files

/**
 * 媒体库替身：root 下每个音视频文件是一行；视频/音频按扩展名（MediaKindUtil.kindOf）分属两个集合。
 * id 按首次见到的顺序分配，同一文件始终同一 id。待定（IS_PENDING=1）的行不出现在查询结果里。
 */
class MediaStoreStub : ContentProvider() {
    lateinit var root: File
        private set

    private val ids = LinkedHashMap<String, Long>() // 相对 root 的路径 → _ID
    private val pending = HashSet<String>()

    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        val kind = kindOf(uri)
        val id = idOf(uri)
        val rows = scan()
            .filter { (rel, _) -> rel !in pending && MediaKindUtil.kindOf(rel) == kind }
            .filter { (rel, _) -> id == null || ids[rel] == id }
            .map { (rel, file) -> row(rel, file) }
        val cols = projection ?: ALL_COLUMNS
        val cursor = MatrixCursor(cols)
        sorted(rows, sortOrder).forEach { r -> cursor.addRow(cols.map { r[it] }) }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val kind = kindOf(uri)
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        // The collection takes only its own kind, like the real one refusing a .m4a in Video.
        if (MediaKindUtil.kindOf(name) != kind) return null
        val dir = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty().trim('/')
        val folder = if (dir.isEmpty()) root else File(root, dir)
        folder.mkdirs()
        // Like MediaStore, a taken name gets " (1)", " (2)" … before its extension.
        var file = File(folder, name)
        var n = 1
        while (file.exists()) {
            file = File(folder, "${name.substringBeforeLast('.')} ($n).${name.substringAfterLast('.')}")
            n++
        }
        if (!file.createNewFile()) return null
        val rel = relOf(file)
        scan()
        if (values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1) pending += rel
        return ContentUris.withAppendedId(collectionOf(uri), ids.getValue(rel))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val rel = relOfId(uri) ?: return 0
        if (values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0) pending -= rel
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val rel = relOfId(uri) ?: return 0
        File(root, rel).delete()
        pending -= rel
        ids.remove(rel)
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val rel = relOfId(uri) ?: return null
        return ParcelFileDescriptor.open(File(root, rel), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = relOfId(uri)?.let { mimeOf(it) }

    /** All media files under root, sorted by path; new files get the next free id. */
    private fun scan(): List<Pair<String, File>> {
        val files = root.walkTopDown()
            .filter { it.isFile && MediaKindUtil.kindOf(it.name) != null }
            .map { relOf(it) to it }
            .sortedBy { it.first }
            .toList()
        var next = (ids.values.maxOrNull() ?: 0) + 1
        files.forEach { (rel, _) -> if (rel !in ids) ids[rel] = next++ }
        return files
    }

    private fun row(rel: String, file: File): Map<String, Any?> {
        val meta = Mp4Meta.read(file)
        return mapOf(
            MediaStore.MediaColumns._ID to ids[rel],
            MediaStore.MediaColumns.TITLE to (meta.title ?: file.name.substringBeforeLast('.')),
            MediaStore.MediaColumns.DISPLAY_NAME to file.name,
            MediaStore.MediaColumns.DURATION to meta.durationMs,
            MediaStore.MediaColumns.SIZE to file.length(),
            MediaStore.MediaColumns.DATA to file.absolutePath,
            MediaStore.MediaColumns.RELATIVE_PATH to rel.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" },
            MediaStore.MediaColumns.DATE_MODIFIED to file.lastModified() / 1000,
            MediaStore.MediaColumns.MIME_TYPE to mimeOf(rel),
            MediaStore.MediaColumns.IS_PENDING to if (rel in pending) 1 else 0,
        )
    }

    /** "col ASC|DESC[, …]": numbers compare as numbers, text as text, nulls first. */
    private fun sorted(rows: List<Map<String, Any?>>, sortOrder: String?): List<Map<String, Any?>> {
        if (sortOrder.isNullOrBlank()) return rows
        var cmp: Comparator<Map<String, Any?>>? = null
        sortOrder.split(',').map { it.trim().split(Regex("\\s+")) }.forEach { parts ->
            val col = parts[0]
            val c = Comparator<Map<String, Any?>> { a, b -> compareValues(a[col] as Comparable<Any>?, b[col] as Comparable<Any>?) }
            val dir = if (parts.getOrNull(1).equals("DESC", ignoreCase = true)) c.reversed() else c
            cmp = cmp?.then(dir) ?: dir
        }
        return rows.sortedWith(cmp!!)
    }

    private fun kindOf(uri: Uri): MediaModel.MediaType = when (uri.pathSegments.getOrNull(1)) {
        "video" -> MediaModel.MediaType.VIDEO
        "audio" -> MediaModel.MediaType.AUDIO
        else -> throw IllegalArgumentException("不支持的集合：$uri")
    }

    /** content://media/<volume>/<video|audio>/media[/<id>] */
    private fun idOf(uri: Uri): Long? = uri.pathSegments.getOrNull(3)?.toLongOrNull()

    private fun collectionOf(uri: Uri): Uri =
        uri.buildUpon().path(uri.pathSegments.take(3).joinToString("/", prefix = "/")).build()

    private fun relOfId(uri: Uri): String? {
        val id = idOf(uri) ?: return null
        scan()
        return ids.entries.firstOrNull { it.value == id }?.key
    }

    private fun relOf(file: File) = file.relativeTo(root).invariantSeparatorsPath

    private fun mimeOf(rel: String): String {
        val ext = rel.substringAfterLast('.').lowercase()
        return if (MediaKindUtil.kindOf(rel) == MediaModel.MediaType.VIDEO) "video/$ext" else "audio/$ext"
    }

    companion object {
        private val ALL_COLUMNS = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING,
        )

        /**
         * Registers the stand-in for MediaStore.AUTHORITY over [folder]; with none, over a fresh
         * temp folder holding copies of the shipped samples: Movies/a/video1.mp4, video2.mp4 and
         * Music/b/audio.m4a.
         */
        fun install(app: Context, folder: File?): MediaStoreStub {
            val provider = Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
            provider.root = folder ?: sampleFolder()
            return provider
        }

        private fun sampleFolder(): File {
            val media = listOf(File("stubs/media"), File("../stubs/media")).first { File(it, "video.mp4").isFile }
            val root = Files.createTempDirectory("media").toFile()
            File(media, "video.mp4").copyTo(File(root, "Movies/a/video1.mp4"))
            File(media, "video.mp4").copyTo(File(root, "Movies/a/video2.mp4"))
            File(media, "audio.m4a").copyTo(File(root, "Music/b/audio.m4a"))
            return root
        }
    }
}

/** DURATION and TITLE as an MP4/M4A file's boxes give them: moov/mvhd and moov/udta/meta/ilst/©nam. */
internal class Mp4Meta(val durationMs: Long, val title: String?) {
    companion object {
        fun read(file: File): Mp4Meta = runCatching {
            RandomAccessFile(file, "r").use { f ->
                val moov = box(f, 0, f.length(), "moov") ?: return@use Mp4Meta(0, null)
                var duration = 0L
                box(f, moov.first, moov.second, "mvhd")?.let { (start, _) ->
                    f.seek(start)
                    val version = f.readInt() ushr 24
                    f.skipBytes(if (version == 1) 16 else 8)
                    val timescale = f.readInt().toLong() and 0xffffffffL
                    val units = if (version == 1) f.readLong() else f.readInt().toLong() and 0xffffffffL
                    if (timescale > 0) duration = units * 1000 / timescale
                }
                val title = box(f, moov.first, moov.second, "udta")
                    ?.let { box(f, it.first, it.second, "meta") }
                    ?.let { box(f, it.first + 4, it.second, "ilst") }
                    ?.let { box(f, it.first, it.second, "\u00a9nam") }
                    ?.let { box(f, it.first, it.second, "data") }
                    ?.let { (start, end) ->
                        val bytes = ByteArray((end - start - 8).toInt())
                        f.seek(start + 8)
                        f.readFully(bytes)
                        String(bytes, Charsets.UTF_8).ifBlank { null }
                    }
                Mp4Meta(duration, title)
            }
        }.getOrDefault(Mp4Meta(0, null))

        /** The first child box of [type] between from and to: its content's start and end. */
        private fun box(f: RandomAccessFile, from: Long, to: Long, type: String): Pair<Long, Long>? {
            var pos = from
            while (pos + 8 <= to) {
                f.seek(pos)
                var size = f.readInt().toLong() and 0xffffffffL
                val name = ByteArray(4).also { f.readFully(it) }.toString(Charsets.ISO_8859_1)
                var header = 8L
                if (size == 1L) { size = f.readLong(); header = 16 }
                if (size == 0L) size = to - pos
                if (size < header) return null
                if (name == type) return (pos + header) to (pos + size)
                pos += size
            }
            return null
        }
    }
}
