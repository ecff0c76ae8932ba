/*
 * Starts the app: it builds the React host from the autolinked packages plus four app-local native
 * packages, then at startup registers a custom font and loads React Native.
 */
package com.miretro.mobile

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.miretro.mobile.audio.SummarySpeechPackage
import com.miretro.mobile.billing.GooglePlayBillingPackage
import com.miretro.mobile.media.ChatMediaCachePackage
import com.miretro.mobile.reminders.ReminderSchedulerPackage

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, so the package list is put together once per process.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // App-local packages that are not autolinked
          add(ReminderSchedulerPackage())
          add(ChatMediaCachePackage())
          add(SummarySpeechPackage())
          add(GooglePlayBillingPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Maps the bundled font resource to this family name so React Native text styles can select it
    // by that name.
    ReactFontManager.getInstance().addCustomFont(this, "Plus Jakarta Sans", R.font.plus_jakarta_sans)
    loadReactNative(this)
  }
}
