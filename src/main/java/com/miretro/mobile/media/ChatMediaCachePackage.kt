/*
 * Registers the chat media cache as a React Native native module, with no view managers.
 */
package com.miretro.mobile.media

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ChatMediaCachePackage : ReactPackage {
    /**
     * Each call builds a fresh module for the given context.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(ChatMediaCacheModule(context))
    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
