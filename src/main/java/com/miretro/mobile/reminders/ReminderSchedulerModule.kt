/*
 * Exposes reminder scheduling to JavaScript as a React Native native module registered under NAME.
 * Each bridge method converts its arguments, delegates to ReminderScheduler and settles the
 * promise it was given. Only replaceAll and cancelAll catch exceptions and turn them into
 * rejections with a fixed code.
 */
package com.miretro.mobile.reminders

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

class ReminderSchedulerModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = NAME

  @ReactMethod
  fun replaceAll(reminders: ReadableArray, promise: Promise) {
    try {
      val stored = mutableListOf<StoredReminder>()
      for (index in 0 until reminders.size()) {
        // Entries that are not maps or that lack id, title or body are skipped without error, so
        // the scheduled count can be lower than the array size.
        val item: ReadableMap = reminders.getMap(index) ?: continue
        val id = item.getString("id") ?: continue
        val title = item.getString("title") ?: continue
        val body = item.getString("body") ?: continue
        // JavaScript numbers arrive as doubles, so triggerAtMillis is truncated to a Long, for
        // example 1500.9 becomes 1500.
        stored.add(
          StoredReminder(
            id = id,
            triggerAtMillis = item.getDouble("triggerAtMillis").toLong(),
            title = title,
            body = body,
          ),
        )
      }

      // The channel is ensured before replaceAll runs, so it exists by the time reminders are
      // scheduled.
      ReminderScheduler.ensureChannel(reactContext)
      val result = ReminderScheduler.replaceAll(reactContext, stored, System.currentTimeMillis())
      // The scheduled and cancelled counts from ReplaceResult are copied into a plain map that
      // JavaScript can read.
      promise.resolve(Arguments.createMap().apply {
        putInt("scheduled", result.scheduled)
        putInt("cancelled", result.cancelled)
      })
    } catch (error: Exception) {
      // JavaScript can match on the error code to tell this failure apart from
      // REMINDER_CANCEL_FAILED.
      promise.reject("REMINDER_SCHEDULE_FAILED", "Pengingat tidak dapat dijadwalkan.", error)
    }
  }

  @ReactMethod
  fun cancelAll(promise: Promise) {
    try {
      // Resolves with whatever ReminderScheduler.cancelAll returns.
      promise.resolve(ReminderScheduler.cancelAll(reactContext))
    } catch (error: Exception) {
      promise.reject("REMINDER_CANCEL_FAILED", "Pengingat tidak dapat dibatalkan.", error)
    }
  }

  @ReactMethod
  fun getScheduledIds(promise: Promise) {
    promise.resolve(Arguments.createArray().apply {
      ReminderScheduler.scheduledIds(reactContext).forEach { id -> pushString(id) }
    })
  }

  @ReactMethod
  fun areNotificationsEnabled(promise: Promise) {
    promise.resolve(ReminderScheduler.notificationsEnabled(reactContext))
  }

  @ReactMethod
  fun wasPermissionRequested(promise: Promise) {
    promise.resolve(ReminderScheduler.wasPermissionRequested(reactContext))
  }

  @ReactMethod
  fun markPermissionRequested(promise: Promise) {
    ReminderScheduler.markPermissionRequested(reactContext)
    // Resolves with null because there is no value to return once the flag is recorded.
    promise.resolve(null)
  }

  companion object {
    /**
     * JavaScript must look the module up by exactly this string.
     */
    const val NAME = "FrensReminderScheduler"
  }
}
