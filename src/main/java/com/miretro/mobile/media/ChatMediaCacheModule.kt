/*
 * Downloads authenticated chat and task attachments from one media host into an app cache folder,
 * and opens cached or user-picked files in other apps for the React Native side. Downloads, trims
 * and clears all run on one worker thread, so they never touch the folder at the same time. A
 * generation counter is read when a download is requested and checked at each stage, which lets
 * clear() abandon downloads queued or running before it. Files are named by a hash of token and
 * URL, written to a .part file first, and renamed once the byte count matches the caller's
 * expected size.
 */
package com.miretro.mobile.media

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ChatMediaCacheModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    private val executor = Executors.newSingleThreadExecutor()
    // Bumped by clear() so that downloads started earlier are abandoned.
    private val generation = AtomicInteger(0)
    private val root get() = File(context.cacheDir, "chat-media")
    // The media host is a setting, so that a run or a test can point it at another server.
    private val mediaHost get() = URI(System.getProperty("chat.mediaHost", "https://media-host.example"))
    /**
     * Limits for the cache: total bytes, file count, and the age in milliseconds past which trim()
     * deletes a file whatever the space.
     */
    private companion object { const val MAX_BYTES = 128L*1024*1024; const val MAX_FILES = 200; const val MAX_AGE_MS = 604_800_000L }
    override fun getName() = "ChatMediaCache"
    /**
     * Hashing the token together with the URL gives each token its own file for the same URL,
     * named by 64 lowercase hex characters.
     */
    private fun key(url: String, token: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("$token|$url".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
    /**
     * Deletes leftover .part files and expired files, then evicts the oldest-modified first until
     * reserve more bytes would fit and fewer than MAX_FILES remain. For example, with 120 MiB
     * cached and a 10 MiB reserve, it evicts until at most 118 MiB is left. Throws if deleting
     * cannot reach that.
     */
    private fun trim(reserve: Long = 0L) {
        root.mkdirs(); val now = System.currentTimeMillis()
        root.listFiles()?.filter { it.name.endsWith(".part") || now - it.lastModified() > MAX_AGE_MS }?.forEach { it.delete() }
        val files = root.listFiles()?.sortedBy { it.lastModified() }.orEmpty(); var bytes = files.sumOf { it.length() }
        var count = files.size
        files.forEach { if (bytes + reserve > MAX_BYTES || count >= MAX_FILES) { val s = it.length(); if (it.delete()) { bytes -= s; count-- } } }
        check(bytes + reserve <= MAX_BYTES && count < MAX_FILES)
    }
    @ReactMethod fun download(url: String, token: String, extension: String, expectedBytes: Double, promise: Promise) {
        // Read on the caller's thread, so a clear() after this point makes later checks fail and
        // the download reject.
        val operationGeneration = generation.get()
        executor.execute {
            var connection: HttpURLConnection? = null; var partial: File? = null
            try {
                // The bearer token is sent only to the configured host over https, and only when
                // the URL has no user info, fragment or query.
                require(URI(url).scheme == "https" && URI(url).scheme == mediaHost.scheme && URI(url).host == mediaHost.host && URI(url).port == mediaHost.port && URI(url).userInfo == null && URI(url).fragment == null && URI(url).query == null)
                // The extension pattern allows only lowercase letters and digits, so the file name
                // gets no dots or separators beyond the one added here.
                require(listOf(Regex("/api/spaces/[0-9a-f-]+/chat/[0-9a-f-]+/attachment/content"), Regex("/api/mobile/documents/[0-9a-f-]+/content"), Regex("/api/mobile/tasks/[0-9a-f-]+/attachments/[0-9a-f-]+/content"), Regex("/api/spaces/[0-9a-f-]+/tasks/[0-9a-f-]+/attachments/[0-9a-f-]+/content")).any { it.matches(URI(url).path) } &&
                    Regex("[a-z0-9]{1,8}").matches(extension))
                // The bridge passes numbers as Double, so this requires a positive whole count no
                // larger than the limit.
                require(expectedBytes > 0 && expectedBytes <= 26_214_400.0 && expectedBytes % 1.0 == 0.0)
                check(operationGeneration == generation.get())
                trim()
                val expected = expectedBytes.toLong(); val target = File(root, "${key(url, token)}.$extension")
                // A cached file of exactly the expected length counts as a hit. Touching its time
                // keeps it from being evicted first.
                if (target.isFile && target.length() == expected) { target.setLastModified(System.currentTimeMillis()); promise.resolve(URI("file", "", target.absolutePath, null).toString()); return@execute }
                // The second trim makes room for the incoming file before any bytes arrive.
                trim(expected)
                // Redirects are not followed, so a redirect reply fails the 200 check below.
                connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 30_000; setRequestProperty("Authorization", "Bearer $token") }
                // A missing Content-Length reads as -1 and is allowed; the stream count below
                // still enforces the size.
                require(connection.responseCode == 200); require(connection.contentLengthLong < 0 || connection.contentLengthLong == expected)
                partial = File(root, "${target.name}.part"); var total = 0L
                // Stops as soon as the body exceeds the expected size or clear() has run, before
                // that chunk is written.
                connection.inputStream.use { input -> FileOutputStream(partial).use { output -> val buffer=ByteArray(32_768); while (true) { val read=input.read(buffer); if (read==-1) break; total+=read; check(operationGeneration == generation.get()); require(total<=expected); output.write(buffer,0,read) } } }
                require(total==expected); check(operationGeneration == generation.get())
                // The file takes its final name only when complete, so the hit check never sees a
                // partial download.
                check(partial.renameTo(target)); promise.resolve(URI("file", "", target.absolutePath, null).toString())
            } catch (error: Exception) { partial?.delete(); promise.reject("MEDIA_DOWNLOAD_FAILED", "Berkas belum terunduh. Periksa koneksi dan coba lagi.") } finally { connection?.disconnect() }
        }
    }
    /**
     * The generation is bumped before the deletion is queued, so the deletion runs after earlier
     * download tasks, and those fail at their next check. The final check rejects if any file
     * survived.
     */
    @ReactMethod fun clear(promise: Promise) { generation.incrementAndGet(); executor.execute { try { root.listFiles()?.forEach { it.delete() }; check(root.listFiles().isNullOrEmpty()); promise.resolve(null) } catch (_: Exception) { promise.reject("MEDIA_CLEAR_FAILED", "Cache belum dapat dihapus.") } } }
    // The worker thread ends with the module, so a reloaded context's new module is the only one
    // that works on the cache.
    override fun invalidate() { executor.shutdown(); super.invalidate() }
    @ReactMethod fun open(uri: String, mimeType: String, promise: Promise) {
        try {
            val file = File(URI(uri)).canonicalFile
            // The canonical form resolves links and '..', so only a finished file directly inside
            // the cache folder can be shared.
            require(file.parentFile == root.canonicalFile && file.isFile && !file.name.endsWith(".part"))
            val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.chatfiles", file); val intent = Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, mimeType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            openWithFallback(intent, mimeType); promise.resolve(null)
        } catch (_: Exception) { promise.reject("MEDIA_OPEN_FAILED", "Tidak ada aplikasi yang dapat membuka berkas ini.") }
    }

    @ReactMethod fun openPicked(uri: String, mimeType: String, promise: Promise) {
        try {
            val contentUri = Uri.parse(uri)
            // Only content URIs are opened; file or other schemes reject.
            require(contentUri.scheme == "content")
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, mimeType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            openWithFallback(intent, mimeType)
            promise.resolve(null)
        } catch (_: Exception) { promise.reject("PICKED_FILE_OPEN_FAILED", "Tidak ada aplikasi yang dapat membuka berkas ini.") }
    }

    /**
     * When no app handles the intent, a PDF falls back to the in-app PdfViewerActivity with the
     * same URI and read grant. Any other type rethrows, so the caller rejects.
     */
    private fun openWithFallback(intent: Intent, mimeType: String) {
        try { context.startActivity(intent) } catch (error: ActivityNotFoundException) {
            if (mimeType == "application/pdf") context.startActivity(Intent(context, PdfViewerActivity::class.java).setData(intent.data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)) else throw error
        }
    }
}
