package com.miretro.mobile

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does, then calls its native modules by name as JavaScript does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
  lateinit var activity: MainActivity
  val reactContext get() = (activity.application as ReactApplication).reactHost.currentReactContext!!

  @Before
  fun startApp() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  /** A promise that keeps what it settled with: the value, or "rejected CODE". */
  class Outcome : Promise {
    var settled = false
    var value: Any? = null

    override fun resolve(value: Any?) {
      settled = true
      this.value = value
    }

    override fun reject(code: String, message: String?) = resolve("rejected $code")

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }

  fun send(module: String, method: String, vararg arguments: Any?) = Outcome().also { promise ->
    val target = reactContext.nativeModules.getValue(module)
    target.javaClass.methods.first { it.name == method }.invoke(target, *arguments, promise)
  }

  /** Sends the call and runs the main looper until it settles; device plays the device meanwhile. */
  fun call(module: String, method: String, vararg arguments: Any?, device: () -> Unit = {}): Any? {
    val promise = send(module, method, *arguments)
    val deadline = System.currentTimeMillis() + 20_000
    while (!promise.settled && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      device()
      Thread.sleep(5)
    }
    return promise.value
  }
}
