// Stand-in for React Native's host (its runtime cannot run on this machine): only the members
// that the app calls, doing the host's work on plain Android.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.widget.TextView
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/** Starting it creates the context and every package's native modules, once. */
class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  fun start(): ReactApplicationContext =
    currentReactContext ?: ReactApplicationContext(context).also { reactContext ->
      packages.flatMap { it.createNativeModules(reactContext) }
        .forEach { reactContext.nativeModules[it.getName()] = it }
      currentReactContext = reactContext
    }
}

/** Generated from the JavaScript dependencies; this app has none. */
class PackageList(@Suppress("UNUSED_PARAMETER") application: android.app.Application) {
  val packages: MutableList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** There are no native libraries to load. */
  @JvmStatic fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) = Unit
}

/** Starts the application's host and shows the root view of the main component. */
open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  /** Starts the application's host, once, and gives its context. */
  private fun reactContext() = (activity.application as ReactApplication).reactHost.start()

  fun onCreate() {
    reactContext()
    activity.setContentView(TextView(activity).apply { text = mainComponentName })
  }

  fun onResume() {
    reactContext().currentActivity = activity
  }

  fun onPause() {
    reactContext().run { if (currentActivity === activity) currentActivity = null }
  }
}
