/*
 * Drives the SummarySpeech module through AppHarness: synthesis into a cached WAV file, with the
 * engine played by playSpeechEngine, then rejection of blank text and overlapping calls, and the
 * music volume step.
 */
package com.miretro.mobile.audio

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import com.miretro.mobile.AppHarness
import com.miretro.mobile.playSpeechEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowTextToSpeech

class SummarySpeechModuleTest : AppHarness() {
  private val summary = "Rapat hari ini: tim setuju merilis versi baru minggu depan."

  @Test
  fun synthesizeWritesWavIntoCacheAndReusesIt() {
    // Between looper turns, playSpeechEngine adds an offline Indonesian voice and answers the
    // engine's init and synthesis with success.
    val uri = call("SummarySpeech", "synthesize", summary, device = ::playSpeechEngine) as String
    val file = File(Uri.parse(uri).path!!)
    assertEquals(File(activity.cacheDir, "summary-audio"), file.parentFile)
    // A WAV header alone takes 44 bytes, so a longer file holds some audio data.
    assertTrue(uri.endsWith(".wav") && file.length() > 44)
    val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
    // This call plays no engine, so it can settle only from the cached file; the unchanged
    // TextToSpeech instance shows that no new engine was made.
    assertEquals(uri, call("SummarySpeech", "synthesize", summary))
    assertSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance())
  }

  @Test
  fun synthesizeRejectsBlankSummaryAndSecondCallWhileBusy() {
    assertEquals("rejected invalid_summary", call("SummarySpeech", "synthesize", "  "))
    // send does not wait, and no engine answers, so this synthesis is still running when the next
    // call arrives.
    send("SummarySpeech", "synthesize", summary)
    assertEquals("rejected speech_busy", call("SummarySpeech", "synthesize", summary))
  }

  @Test
  fun adjustVolumeRaisesMusicStreamAndRejectsOtherDirections() {
    val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    // Direction 1 raises the music stream by one step, from 5 to 6, and resolves null; direction 0
    // is rejected.
    assertEquals(null, call("SummarySpeech", "adjustVolume", 1))
    assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    assertEquals("rejected invalid_volume", call("SummarySpeech", "adjustVolume", 0))
  }
}
