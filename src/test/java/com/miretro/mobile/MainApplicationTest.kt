/*
 * Starts the app through AppHarness and checks the visible results of startup: the application
 * class, the registered font, the mounted root text and the React context's module set and current
 * activity.
 */
package com.miretro.mobile

import com.facebook.react.common.assets.ReactFontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test

class MainApplicationTest : AppHarness() {
  @Test
  fun startRegistersFontMountsMainComponentAndEveryModule() {
    assertEquals(MainApplication::class.java, activity.application.javaClass)
    assertNotNull(ReactFontManager.getInstance().getTypeface("Plus Jakarta Sans"))
    assertEquals("FrenSpaceMobile", mountedComponent())
    // Comparing the whole key set fails on an extra module name as well as on a missing one.
    assertEquals(
      setOf("FrensReminderScheduler", "ChatMediaCache", "SummarySpeech", "FrenSpacePlayBilling"),
      reactContext.nativeModules.keys,
    )
    assertSame(activity, reactContext.currentActivity)
  }
}
