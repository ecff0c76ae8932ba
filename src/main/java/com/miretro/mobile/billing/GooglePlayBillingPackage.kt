/*
 * Builds a new GooglePlayBillingModule around the given React context on each createNativeModules
 * call; the billing tests find that instance in the context's module map under the name
 * FrenSpacePlayBilling.
 */
package com.miretro.mobile.billing

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers GooglePlayBillingModule with React Native. It adds no view managers.
 */
class GooglePlayBillingPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(GooglePlayBillingModule(context))
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
