package com.miretro.mobile

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.miretro.mobile.media.PdfViewerActivity
import java.lang.reflect.Method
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

  /** A promise that keeps what it settled with: the value, or "rejected CODE" and the message, and the thread that settled it. */
  class Outcome : Promise {
    var settled = false
    var value: Any? = null
    var message: String? = null
    var thread: Thread? = null

    override fun resolve(value: Any?) {
      thread = Thread.currentThread()
      settled = true
      this.value = value
    }

    override fun reject(code: String, message: String?) {
      resolve("rejected $code")
      this.message = message
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }

  fun reactMethod(module: String, method: String): Method =
    reactContext.nativeModules.getValue(module).javaClass.methods
      .first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }

  fun send(module: String, method: String, vararg arguments: Any?) = Outcome().also { promise ->
    reactMethod(module, method).invoke(reactContext.nativeModules.getValue(module), *arguments, promise)
  }

  /** Sends the call and runs the main looper until it settles; device plays the device meanwhile. */
  fun call(module: String, method: String, vararg arguments: Any?, device: () -> Unit = {}) =
    settle(send(module, method, *arguments), device)

  fun settle(promise: Outcome, device: () -> Unit = {}): Any? {
    val deadline = System.currentTimeMillis() + 60_000
    while (!promise.settled && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      device()
      Thread.sleep(5)
    }
    return promise.value
  }

  /** The text of the root view that the main component mounted in. */
  fun mountedComponent() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text

  /** Opens PdfViewerActivity as Android would for the intent, and counts the pages it shows. */
  fun pdfPagesShown(intent: Intent): Int {
    val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
    return ((viewer.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).childCount
  }
}
