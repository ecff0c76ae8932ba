/*
 * Stores the scheduled reminders as a JSON array string in the "reminders" shared preferences and
 * sets one RTC_WAKEUP alarm for each stored reminder. Each alarm broadcasts to ReminderReceiver,
 * and its data URI carries the reminder id. replaceAll cancels the alarms of every stored
 * reminder, then saves and schedules the future ones. fired drops an entry when its alarm goes
 * off, and cancelAll empties both the alarms and the list.
 */
package com.miretro.mobile.reminders

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the scheduled reminders in the app's preferences, so they outlive a restart, and sets one
 * alarm per reminder id.
 */
object ReminderScheduler {
  const val CHANNEL_ID = "reminders"
  private const val SCHEDULED = "scheduled"
  private const val PERMISSION_REQUESTED = "permissionRequested"

  /**
   * Creating a channel that already exists only updates its name, so this can be called on every
   * start.
   */
  fun ensureChannel(context: Context) {
    notifications(context).createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Pengingat", NotificationManager.IMPORTANCE_DEFAULT),
    )
  }

  /**
   * Cancels every stored alarm, then keeps and schedules only the reminders still after nowMillis.
   */
  fun replaceAll(context: Context, reminders: List<StoredReminder>, nowMillis: Long): ReplaceResult {
    val cancelled = cancelAll(context)
    // A reminder due exactly at nowMillis is dropped: with nowMillis 1000, triggers of 1000 and
    // 1001 keep only the 1001 one.
    val future = reminders.filter { it.triggerAtMillis > nowMillis }
    future.forEach { alarms(context).set(AlarmManager.RTC_WAKEUP, it.triggerAtMillis, alarmIntent(context, it.id)) }
    // This overwrites the empty list that cancelAll just saved, so storage ends up holding exactly
    // the scheduled reminders.
    save(context, future)
    return ReplaceResult(scheduled = future.size, cancelled = cancelled)
  }

  fun cancelAll(context: Context): Int {
    val stored = load(context)
    stored.forEach { alarms(context).cancel(alarmIntent(context, it.id)) }
    save(context, emptyList())
    // The count is the number of entries stored before clearing, which replaceAll reports as
    // cancelled.
    return stored.size
  }

  fun scheduledIds(context: Context) = load(context).map { it.id }

  fun notificationsEnabled(context: Context) =
    notifications(context).areNotificationsEnabled()

  fun wasPermissionRequested(context: Context) = preferences(context).getBoolean(PERMISSION_REQUESTED, false)

  fun markPermissionRequested(context: Context) {
    preferences(context).edit().putBoolean(PERMISSION_REQUESTED, true).apply()
  }

  /**
   * Takes the reminder whose alarm went off out of the stored list and returns it.
   */
  fun fired(context: Context, id: String): StoredReminder? {
    val stored = load(context)
    // The lookup below reads the list loaded before saving, so it still finds the entry. Every
    // entry with this id is removed and the first one is returned. An unknown id saves the list
    // unchanged and returns null.
    save(context, stored.filter { it.id != id })
    return stored.firstOrNull { it.id == id }
  }

  private fun alarms(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

  fun notifications(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /**
   * Every alarm uses request code 0, so only the "reminder" URI with the id tells them apart. The
   * same id yields a matching PendingIntent, which lets cancel find it and lets a repeated id
   * replace its alarm.
   */
  private fun alarmIntent(context: Context, id: String) =
    PendingIntent.getBroadcast(
      context,
      0,
      Intent(context, ReminderReceiver::class.java).setData(Uri.fromParts("reminder", id, null)),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

  private fun preferences(context: Context) = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)

  private fun load(context: Context): List<StoredReminder> {
    // A missing key reads as an empty list. An entry that lacks any of the four fields makes
    // getString or getLong throw JSONException.
    val array = JSONArray(preferences(context).getString(SCHEDULED, "[]"))
    return (0 until array.length()).map { index ->
      array.getJSONObject(index).run {
        StoredReminder(getString("id"), getLong("triggerAtMillis"), getString("title"), getString("body"))
      }
    }
  }

  private fun save(context: Context, reminders: List<StoredReminder>) {
    val array = JSONArray(
      reminders.map {
        JSONObject().put("id", it.id).put("triggerAtMillis", it.triggerAtMillis).put("title", it.title).put("body", it.body)
      },
    )
    // apply writes to disk later, but the in-memory preferences change at once, so a load straight
    // after sees the new list.
    preferences(context).edit().putString(SCHEDULED, array.toString()).apply()
  }
}
