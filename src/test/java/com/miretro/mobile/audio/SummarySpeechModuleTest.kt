package com.miretro.mobile.audio

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.miretro.mobile.AppHarness
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class SummarySpeechModuleTest : AppHarness() {
  private val summary = "Rapat hari ini: tim setuju merilis versi baru minggu depan."

  /** The device: an installed offline Indonesian voice, and an engine that answers with success. */
  private fun device() {
    val engine = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
    if (shadowOf(engine).onInitListener == null) return
    shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
    shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
  }

  @Test
  fun synthesizeWritesWavIntoCacheAndReusesIt() {
    ShadowTextToSpeech.addVoice(Voice("id-id-local", Locale("id", "ID"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
    val uri = call("SummarySpeech", "synthesize", summary, device = ::device) as String
    val file = File(Uri.parse(uri).path!!)
    assertEquals(File(activity.cacheDir, "summary-audio"), file.parentFile)
    assertTrue(uri.endsWith(".wav") && file.length() > 44)
    val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
    assertEquals(uri, call("SummarySpeech", "synthesize", summary))
    assertSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance())
  }

  @Test
  fun synthesizeRejectsBlankSummaryAndSecondCallWhileBusy() {
    assertEquals("rejected invalid_summary", call("SummarySpeech", "synthesize", "  "))
    send("SummarySpeech", "synthesize", summary)
    assertEquals("rejected speech_busy", call("SummarySpeech", "synthesize", summary))
  }

  @Test
  fun adjustVolumeRaisesMusicStreamAndRejectsOtherDirections() {
    val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    assertEquals(null, call("SummarySpeech", "adjustVolume", 1))
    assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    assertEquals("rejected invalid_volume", call("SummarySpeech", "adjustVolume", 0))
  }
}
