/*
 * Builds a new SummarySpeechModule around the given React context each time React Native calls
 * createNativeModules, so every React context gets its own instance; the view manager list stays
 * empty.
 */
package com.miretro.mobile.audio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers SummarySpeechModule with React Native. It adds no view managers.
 */
class SummarySpeechPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(SummarySpeechModule(context))
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
