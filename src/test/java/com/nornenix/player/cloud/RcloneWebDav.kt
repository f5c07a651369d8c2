package com.nornenix.player.cloud

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import org.junit.rules.ExternalResource

/**
 * A real WebDAV server for the tests: Debian's `rclone serve webdav` on 127.0.0.1 (a free port),
 * with user [USER] / [PASS], over a temp folder holding `Movies/` (two copies of the sample video
 * and a text file) and `Music/` (the sample audio). Started before the test, destroyed after it.
 */
class RcloneWebDav : ExternalResource() {
    lateinit var root: File
        private set
    var port = 0
        private set
    val baseUrl get() = "http://127.0.0.1:$port/"
    private var process: Process? = null

    override fun before() {
        root = Files.createTempDirectory("webdav").toFile()
        val video = File("../stubs/media/video.mp4")
        File(root, "Movies").mkdirs()
        video.copyTo(File(root, "Movies/$VIDEO_1"))
        video.copyTo(File(root, "Movies/$VIDEO_2"))
        File(root, "Movies/$TEXT").writeText("不是媒体文件\n")
        File("../stubs/media/audio.m4a").copyTo(File(root, "Music/$AUDIO"))
        port = ServerSocket(0).use { it.localPort }
        process = ProcessBuilder(
            "rclone", "serve", "webdav", root.path,
            "--addr", "127.0.0.1:$port", "--user", USER, "--pass", PASS
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Ready once it answers HTTP (401 without credentials).
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            val code = runCatching {
                (URL(baseUrl).openConnection() as HttpURLConnection).run {
                    connectTimeout = 500
                    try { responseCode } finally { disconnect() }
                }
            }.getOrNull()
            if (code != null) break
            check(process!!.isAlive && System.currentTimeMillis() < deadline) { "rclone did not start" }
            Thread.sleep(100)
        }
    }

    override fun after() {
        process?.destroy()
        process?.waitFor()
        root.deleteRecursively()
    }

    companion object {
        const val USER = "u"
        const val PASS = "p"
        const val VIDEO_1 = "01 开场.mp4"
        const val VIDEO_2 = "02 正片.mp4"
        const val TEXT = "说明.txt"
        const val AUDIO = "歌.m4a"
    }
}
