/*
 * Gives JavaScript two promise-based methods: one moves the media volume one step up or down, the
 * other turns text into a cached WAV file spoken by an offline voice and resolves its file URI.
 * All synthesis state is read and changed only inside runnables posted to the main looper. A
 * request checks the text-keyed cache, then a legacy per-voice key, and only then starts the
 * engine, prunes the cache and renders to a temporary file. A 60-second timeout and one finish
 * path settle each promise once.
 */
package com.miretro.mobile.audio

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

class SummarySpeechModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * True while a synthesis is running; later requests are rejected, not queued, until it clears.
   */
  private var busy = false

  override fun getName() = "SummarySpeech"

  @ReactMethod
  fun adjustVolume(direction: Int, promise: Promise) {
    // Only -1 (lower) and 1 (raise) are accepted; 0 or any other step is rejected before the audio
    // service is touched.
    if (direction != -1 && direction != 1) {
      promise.reject("invalid_volume", "Pilihan volume tidak valid.")
      return
    }
    try {
      val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audio.adjustStreamVolume(
        AudioManager.STREAM_MUSIC,
        if (direction > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
        AudioManager.FLAG_SHOW_UI
      )
      promise.resolve(null)
    } catch (_: Exception) {
      promise.reject("volume_unavailable", "Volume perangkat belum dapat diubah.")
    }
  }

  @ReactMethod
  fun synthesize(text: String, promise: Promise) {
    handler.post {
      // This is checked before the cache lookup, so even a cached summary is rejected while
      // another synthesis is running.
      if (busy) return@post promise.reject("speech_busy", "Audio sedang disiapkan. Tunggu sebentar.")
      // Blank text, or text longer than the engine's input limit, is rejected before any file
      // work.
      if (text.isBlank() || text.length > TextToSpeech.getMaxSpeechInputLength()) {
        return@post promise.reject("invalid_summary", "Ringkasan belum dapat dibacakan di perangkat.")
      }
      val directory = File(context.cacheDir, "summary-audio").apply { mkdirs() }
      val requestHash = text.digest("v2:")
      val output = File(directory, "$requestHash.wav")
      // Anything not larger than a bare WAV header (44 bytes) holds no audio
      if (output.isFile && output.length() > 44) {
        // Updating the timestamp marks this hit as newest, so the pruning step below keeps it.
        output.setLastModified(System.currentTimeMillis())
        return@post promise.resolve(Uri.fromFile(output).toString())
      }
      busy = true
      var engine: TextToSpeech? = null
      var temporary: File? = null
      var finished = false
      // Fires after 60 seconds if nothing has settled the promise yet, and discards the engine and
      // any partial file.
      val timeout = Runnable {
        if (!finished) {
          finished = true
          busy = false
          engine?.stop(); engine?.shutdown()
          temporary?.delete()
          promise.reject("speech_timeout", "Suara di perangkat belum siap. Coba lagi.")
        }
      }
      // Single exit for every outcome; the finished flag turns repeat calls into no-ops, so late
      // engine callbacks cannot settle twice.
      fun finish(value: String?, error: String? = null) {
        if (finished) return
        finished = true
        busy = false
        handler.removeCallbacks(timeout)
        engine?.shutdown()
        temporary?.delete()
        value?.let { promise.resolve(it) } ?: promise.reject("speech_unavailable", error ?: "Audio di perangkat belum tersedia.")
      }
      handler.postDelayed(timeout, 60_000)
      try {
        engine = TextToSpeech(context) { status ->
          handler.post {
            if (finished) return@post
            try {
              val current = engine ?: return@post
              if (status != TextToSpeech.SUCCESS) {
                return@post finish(null, "Pasang suara offline di pengaturan teks ke ucapan Android untuk memutar audio.")
              }
              val offlineVoices = current.voices.orEmpty().filter { !it.isNetworkConnectionRequired }
              // Reuse audio cached under the older per-voice key
              offlineVoices.asSequence()
                .map { File(directory, "${it.name}:$text".digest("v1:") + ".wav") }
                .firstOrNull { it.isFile && it.length() > 44 }
                ?.let { legacy ->
                  if (legacy.renameTo(output)) return@post finish(Uri.fromFile(output).toString())
                }
              val installedVoices = offlineVoices.filterNot { it.features.contains("notInstalled") }
              // Preference order is an installed voice whose locale language is "id", then the
              // engine's current voice, then the device's default language.
              val selected = installedVoices.firstOrNull { it.locale.language == "id" }
                ?: installedVoices.firstOrNull { it.name == current.voice?.name }
                ?: installedVoices.firstOrNull { it.locale.language == Locale.getDefault().language }
              if (selected == null || current.setVoice(selected) != TextToSpeech.SUCCESS) {
                return@post finish(null, "Suara offline belum tersedia. Unduh suara di pengaturan teks ke ucapan Android.")
              }
              // Keep the newest cached files: at most 9, and up to 20 MB in total
              var totalSize = 0L
              // Example: ten 1 MB files keep the newest nine, and three 8 MB files reach 8, 16, 24
              // MB, so the third is deleted. Deleted files still count toward the total.
              directory.listFiles().orEmpty().sortedByDescending(File::lastModified)
                .forEachIndexed { index, file ->
                  totalSize += file.length()
                  if (index >= 9 || totalSize > 20 * 1024 * 1024) file.delete()
                }
              temporary = File(directory, "$requestHash.${UUID.randomUUID()}.tmp.wav")
              current.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                override fun onDone(utteranceId: String?) {
                  handler.post {
                    // Only a temporary file larger than a bare header is promoted, and it is
                    // renamed before finish deletes the temporary path.
                    if (!finished && temporary?.length()?.let { it > 44 } == true && temporary?.renameTo(output) == true) finish(Uri.fromFile(output).toString())
                    else finish(null, "Audio ringkasan gagal disiapkan. Coba lagi.")
                  }
                }
                @Deprecated("Android callback")
                override fun onError(utteranceId: String?) {
                  handler.post { finish(null) }
                }
                override fun onError(utteranceId: String?, errorCode: Int) {
                  handler.post { finish(null) }
                }
              })
              // The request hash doubles as the utterance id, and a non-success return ends the
              // request at once.
              val queued = current.synthesizeToFile(text, Bundle(), temporary!!, requestHash)
              if (queued != TextToSpeech.SUCCESS) finish(null)
            } catch (_: Exception) {
              finish(null)
            }
          }
        }
      } catch (_: Exception) {
        finish(null)
      }
    }
  }

  /**
   * Hex-encodes the SHA-256 of the prefix plus the receiver, two lowercase digits per byte, so the
   * byte 0x0a becomes "0a" and the result has 64 characters.
   */
  private fun String.digest(prefix: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest("$prefix$this".toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
  }
}
