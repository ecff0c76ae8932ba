/*
 * Registers ReminderSchedulerModule with React Native. Each call to createNativeModules builds a
 * new module around the given context. createViewManagers returns an empty list because this
 * package provides no views.
 */
package com.miretro.mobile.reminders

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReminderSchedulerPackage : ReactPackage {
  @Deprecated("Legacy module registration, run through the New Architecture interop layer.")
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ReminderSchedulerModule(reactContext))

  @Deprecated("This package provides no view managers; required only by the ReactPackage interface.")
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
