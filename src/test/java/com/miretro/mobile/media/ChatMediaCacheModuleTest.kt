/*
 * Tests the ChatMediaCache module against a local HTTPS MockWebServer that plays the media host,
 * whose address the app gets from the chat.mediaHost system property. It covers download with a
 * bearer token and reuse from the cache, rejections that leave no part file behind, and trimming
 * of old and leftover files. It also covers clear and the ending of the module's worker thread,
 * and opening cached or picked files, including the in-app PDF viewer fallback.
 */
package com.miretro.mobile.media

import android.content.Intent
import android.net.Uri
import com.miretro.mobile.AppHarness
import java.io.File
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ChatMediaCacheModuleTest : AppHarness() {
  /**
   * Two page objects under a Pages node with Count 2 and one shared MediaBox; the viewer fallback
   * test expects two pages shown.
   */
  private val pdf = "%PDF-1.4\n1 0 obj << /Type /Pages /Count 2 /MediaBox [0 0 300 400] >> endobj\n" +
    "2 0 obj << /Type /Page /Parent 1 0 R >> endobj\n3 0 obj << /Type /Page /Parent 1 0 R >> endobj\n%%EOF\n"
  private val server = MockWebServer()
  private val path = "/api/spaces/0a/chat/1b/attachment/content"
  private val cache get() = File(activity.cacheDir, "chat-media")

  @Before
  fun startMediaHost() {
    // The server presents a certificate for localhost, and that certificate becomes the only
    // trusted one in the JVM-wide default HttpsURLConnection factory, so the module's HTTPS
    // requests reach the mock server.
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
    )
    server.start()
    // Test URLs use this same origin; other hosts and paths are expected to be refused.
    System.setProperty("chat.mediaHost", "https://localhost:${server.port}")
  }

  @After
  fun stopMediaHost() = server.shutdown()

  /**
   * The byte count is sent as a Double, the way a JavaScript number crosses the bridge; it
   * defaults to the body's exact length.
   */
  private fun download(url: String = "https://localhost:${server.port}$path", extension: String = "pdf", bytes: Int = pdf.length) =
    call("ChatMediaCache", "download", url, "token", extension, bytes.toDouble())

  @Test
  fun downloadFetchesWithTheTokenOnceThenHitsTheCache() {
    // Only one response is queued, so the second download can succeed only from the cache, and
    // requestCount stays 1.
    server.enqueue(MockResponse().setBody(pdf))
    val uri = download() as String
    assertEquals(pdf, File(Uri.parse(uri).path!!).readText())
    assertEquals(cache, File(Uri.parse(uri).path!!).parentFile)
    assertEquals("Bearer token", server.takeRequest().getHeader("Authorization"))
    assertEquals(uri, download())
    assertEquals(1, server.requestCount)
  }

  @Test
  fun downloadRejectsOtherUrlsSizesAndLongBodiesLeavingNoPartFile() {
    // The chunked body is 5 bytes longer than the announced size. Only this first download reaches
    // the server, as requestCount 1 below shows, so the other six are refused before any request
    // is made.
    server.enqueue(MockResponse().setChunkedBody(pdf + "extra", 64))
    val failed = "rejected MEDIA_DOWNLOAD_FAILED"
    assertEquals(failed, download(bytes = pdf.length))
    // The next five calls each change one input: another host, another path, an added query
    // string, an extension containing a dot, and a size of zero.
    assertEquals(failed, download(url = "https://media-host.example$path"))
    assertEquals(failed, download(url = "https://localhost:${server.port}/api/spaces/0a/chat/1b/other"))
    assertEquals(failed, download(url = "https://localhost:${server.port}$path?x=1"))
    assertEquals(failed, download(extension = "p.df"))
    assertEquals(failed, download(bytes = 0))
    // An oversized byte count is also refused without a request.
    assertEquals(failed, download(bytes = 26_214_401))
    assertEquals(1, server.requestCount)
    // Not even a partial file may remain in the cache after these failures.
    assertEquals(emptyList<String>(), cache.list()!!.toList())
  }

  @Test
  fun downloadTrimsLeftoverPartsAndExpiredFiles() {
    cache.mkdirs()
    // 604,800,001 ms is one millisecond more than 7 × 86,400,000, so this file is just over seven
    // days old and is expected to be removed.
    File(cache, "old.pdf").apply { writeText("old"); setLastModified(System.currentTimeMillis() - 604_800_001) }
    File(cache, "new.pdf.part").writeText("part")
    server.enqueue(MockResponse().setBody(pdf))
    val uri = download() as String
    // Both the expired file and the leftover part file are gone; only the new download remains.
    assertEquals(listOf(File(Uri.parse(uri).path!!).name), cache.list()!!.toList())
  }

  @Test
  fun clearEmptiesTheCacheAndTheWorkerEndsWithTheModule() {
    server.enqueue(MockResponse().setBody(pdf))
    download()
    val cleared = send("ChatMediaCache", "clear")
    // clear resolves null, and the thread that resolved it is kept for the check below.
    assertEquals(null, settle(cleared))
    assertEquals(0, cache.list()!!.size)
    // After invalidate, that worker thread must end within 5 seconds.
    reactContext.nativeModules.getValue("ChatMediaCache").invalidate()
    cleared.thread!!.join(5_000)
    assertFalse(cleared.thread!!.isAlive)
  }

  @Test
  fun openHandsCachedFileToAnotherAppElsePdfToTheViewer() {
    server.enqueue(MockResponse().setBody(pdf))
    val uri = download()
    // By default Robolectric starts any intent without checking for a handler, so this first open
    // counts as handed to another app.
    assertEquals(null, call("ChatMediaCache", "open", uri, "application/pdf"))
    val viewing = shadowOf(activity.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, viewing.action)
    // The file goes out as a content URI with read permission granted, not as a file URI.
    assertTrue(viewing.data.toString().startsWith("content://com.miretro.mobile.chatfiles/"))
    assertEquals("application/pdf", viewing.type)
    assertTrue(viewing.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    // From here an intent must resolve to a registered activity, and none is registered for PDFs,
    // so open falls back to PdfViewerActivity.
    shadowOf(activity.application).checkActivities(true)
    call("ChatMediaCache", "open", uri, "application/pdf")
    val fallback = shadowOf(activity.application).nextStartedActivity
    assertEquals(PdfViewerActivity::class.java.name, fallback.component!!.className)
    assertEquals(2, pdfPagesShown(fallback))
    // An image with no handler has no in-app fallback, so open is rejected.
    assertEquals("rejected MEDIA_OPEN_FAILED", call("ChatMediaCache", "open", uri, "image/png"))
    val unreadable = Intent(Intent.ACTION_VIEW, Uri.fromFile(File(cache, "missing.pdf")))
    // A missing file makes the viewer show the toast and finish.
    assertTrue(Robolectric.buildActivity(PdfViewerActivity::class.java, unreadable).setup().get().isFinishing)
    assertEquals("Berkas PDF tidak dapat dibuka.", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun openRejectsFilesOutsideTheCacheAndPickedFileUris() {
    // The file sits in cacheDir but outside chat-media, so open refuses it.
    val outside = File(activity.cacheDir, "elsewhere.pdf").apply { writeText(pdf) }
    assertEquals("rejected MEDIA_OPEN_FAILED", call("ChatMediaCache", "open", Uri.fromFile(outside).toString(), "application/pdf"))
    // A picked content URI is passed to the viewing intent unchanged, while a file URI passed to
    // openPicked is rejected.
    assertEquals(null, call("ChatMediaCache", "openPicked", "content://picker/1", "image/png"))
    assertEquals(Uri.parse("content://picker/1"), shadowOf(activity.application).nextStartedActivity.data)
    assertEquals("rejected PICKED_FILE_OPEN_FAILED", call("ChatMediaCache", "openPicked", Uri.fromFile(outside).toString(), "image/png"))
  }
}
