/*
 * Runs the FrensReminderScheduler module against Robolectric's alarm and notification shadows. It
 * covers replacing the reminder set, an alarm firing into a notification, cancelling all
 * reminders, the remembered permission request and the notification setting.
 */
package com.miretro.mobile.reminders

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.miretro.mobile.AppHarness
import com.miretro.mobile.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReminderSchedulerModuleTest : AppHarness() {
  /**
   * One hour ahead, so these reminders count as future when replaceAll runs.
   */
  private val future = System.currentTimeMillis() + 3_600_000
  private val alarms get() = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
  private val notifications get() = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

  /**
   * triggerAtMillis goes in as a Double, as a JavaScript number arrives, and the title may be null
   * to test a missing field.
   */
  private fun reminder(id: String, at: Long, title: String? = "Rapat $id") =
    JavaOnlyMap(mutableMapOf("id" to id, "triggerAtMillis" to at.toDouble(), "title" to title, "body" to "Isi $id"))

  private fun replaceAll(vararg entries: Any) = call("FrensReminderScheduler", "replaceAll", JavaOnlyArray(entries.toMutableList())).toString()

  @Test
  fun replaceAllSchedulesValidFutureRemindersAndTheAlarmShowsOne() {
    val past = System.currentTimeMillis() - 1
    assertEquals(
      "{scheduled=2, cancelled=0}",
      replaceAll(reminder("a", future), reminder("b", future), reminder("c", past), reminder("d", future, title = null), "x"),
    )
    assertEquals(2, alarms.size)
    // Replacing cancels the two stored alarms and leaves e's alarm only.
    assertEquals("{scheduled=1, cancelled=2}", replaceAll(reminder("e", future)))
    // The trigger time survives the trip from Double to the alarm's Long unchanged.
    assertEquals(future, alarms.single().triggerAtMs)

    // Sending the alarm's PendingIntent delivers the broadcast, and idling the looper runs
    // ReminderReceiver.
    alarms.single().operation!!.send()
    shadowOf(activity.mainLooper).idle()
    val shown = notifications.allNotifications.single()
    assertEquals(ReminderScheduler.CHANNEL_ID, shown.channelId)
    assertEquals("Rapat e", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Isi e", shown.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
    // ReminderReceiver removed the fired reminder from storage, so no id is left.
    assertEquals("[]", call("FrensReminderScheduler", "getScheduledIds").toString())
  }

  @Test
  fun cancelAllCancelsEveryStoredAlarmAndId() {
    replaceAll(reminder("a", future), reminder("b", future))
    assertEquals("[a, b]", call("FrensReminderScheduler", "getScheduledIds").toString())
    // The result is the number of stored reminders before cancelling.
    assertEquals(2, call("FrensReminderScheduler", "cancelAll"))
    assertEquals(0, alarms.size)
    assertEquals("[]", call("FrensReminderScheduler", "getScheduledIds").toString())
  }

  @Test
  fun permissionRequestIsRememberedAndNotificationsFollowAndroid() {
    assertEquals(false, call("FrensReminderScheduler", "wasPermissionRequested"))
    call("FrensReminderScheduler", "markPermissionRequested")
    // A new module instance still reads true, so the flag is kept in preferences, not in the
    // module.
    assertEquals(true, ReminderSchedulerModule(reactContext).run { val p = Outcome(); wasPermissionRequested(p); p.value })
    assertEquals(true, call("FrensReminderScheduler", "areNotificationsEnabled"))
    notifications.setNotificationsEnabled(false)
    assertEquals(false, call("FrensReminderScheduler", "areNotificationsEnabled"))
  }
}
