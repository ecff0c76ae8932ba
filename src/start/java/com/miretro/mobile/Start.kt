// The README's start: runs the app in Robolectric, plays the device and the Play Console, and makes
// the JavaScript side's calls given in CALLS (module, method, JSON arguments, again and again).
package com.miretro.mobile

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.assets.ReactFontManager
import com.miretro.mobile.media.PdfViewerActivity
import java.util.Locale
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

fun main() {
  val result = JUnitCore.runClasses(Start::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The Play Console: two products; each base plan has an offer beside it, each with two pricing phases. */
fun fillPlayConsole() {
  fun plan(id: String, price: String, period: String) = listOf(null, "intro").map { offerId ->
    val phases = listOf(ProductDetails.PricingPhase("Rp0", "P1W"), ProductDetails.PricingPhase(price, period))
    ProductDetails.SubscriptionOfferDetails(id, offerId, "$id:${offerId ?: "base"}", ProductDetails.PricingPhases(phases))
  }
  BillingClient.catalogue.clear()
  BillingClient.catalogue += ProductDetails("plus", BillingClient.ProductType.SUBS, plan("monthly", "Rp49.000", "P1M") + plan("yearly", "Rp490.000", "P1Y"))
  BillingClient.catalogue += ProductDetails("pro", BillingClient.ProductType.SUBS, plan("monthly", "Rp99.000", "P1M"))
}

/** The device's speech: one offline Indonesian voice, and an engine that answers its start, then its synthesis, with success. */
fun playSpeechEngine() {
  ShadowTextToSpeech.addVoice(Voice("id-id-local", Locale("id", "ID"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
  val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it) } ?: return
  if (engine.lastSynthesizeToFile != null) return
  engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
  engine.onInitListener.onInit(TextToSpeech.SUCCESS)
}

class Start : AppHarness() {
  /** What the last call resolved: an argument "$result" stands for it, as a JS variable would. */
  private var result: Any? = null

  @Test
  fun start() {
    println("application: ${activity.application.javaClass.name}")
    println("font Plus Jakarta Sans registered: ${ReactFontManager.getInstance().getTypeface("Plus Jakarta Sans") != null}")
    println("mounted: ${mountedComponent()}")
    for ((name, module) in reactContext.nativeModules) {
      val methods = module.javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }
      println("module $name: ${methods.map { it.name }.sorted().joinToString()}")
    }
    // The device: a gallery views images and no app views PDFs.
    val gallery = ComponentName("gallery.app", "gallery.app.View")
    shadowOf(activity.packageManager).addActivityIfNotPresent(gallery)
    shadowOf(activity.packageManager).addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_VIEW, "image/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    shadowOf(activity.application).checkActivities(true)
    fillPlayConsole()

    val calls = JSONTokener(System.getenv("CALLS").orEmpty())
    while (calls.more()) {
      val (moduleName, methodName) = listOf(calls.nextValue() as String, calls.nextValue() as String)
      val arguments = calls.nextValue() as JSONArray
      println("> $moduleName.$methodName ${arguments.toString().replace("\\/", "/")}")
      val method = reactMethod(moduleName, methodName)
      val values = method.parameterTypes.filter { it != Promise::class.java }.mapIndexed { index, type ->
        when (type) {
          Int::class.javaPrimitiveType -> arguments.getInt(index)
          Double::class.javaPrimitiveType -> arguments.getDouble(index)
          else -> bridge(arguments.get(index))
        }
      }.toTypedArray()
      if (Promise::class.java in method.parameterTypes) {
        val promise = send(moduleName, methodName, *values)
        settle(promise, ::playSpeechEngine)
        if (promise.settled && promise.message == null) result = promise.value
        println(
          when {
            !promise.settled -> "not settled"
            promise.message != null -> "${promise.value}: ${promise.message}"
            else -> "resolved: ${promise.value}"
          },
        )
      } else {
        method.invoke(reactContext.nativeModules.getValue(moduleName), *values)
        println("done")
      }
      reactContext.jsCalls.forEach { println("event: $it") }
      reactContext.jsCalls.clear()
      generateSequence { shadowOf(activity.application).nextStartedActivity }.forEach { intent ->
        println("started: $intent")
        if (intent.component?.className == PdfViewerActivity::class.java.name) println("PDF pages shown: ${pdfPagesShown(intent)}")
      }
    }
    // Then time passes on the device: every alarm still set goes off.
    val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
    println("alarms going off: ${alarms.size}")
    alarms.forEach { it.operation!!.send() }
    shadowOf(Looper.getMainLooper()).idle()
    for (shown in shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications) {
      println("notification in ${shown.channelId}: ${shown.extras.getString(Notification.EXTRA_TITLE)} / ${shown.extras.getString(Notification.EXTRA_TEXT)}")
    }
  }

  /** JSON as it crosses the bridge: objects become maps and arrays become arrays. */
  private fun bridge(value: Any?): Any? = when (value) {
    is JSONArray -> JavaOnlyArray((0 until value.length()).map { bridge(value.get(it)) }.toMutableList())
    is JSONObject -> JavaOnlyMap(value.keys().asSequence().associateWith { bridge(value.get(it)) }.toMutableMap())
    JSONObject.NULL -> null
    "\$result" -> result
    else -> value
  }
}
