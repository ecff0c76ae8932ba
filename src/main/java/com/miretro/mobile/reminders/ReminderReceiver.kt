/*
 * Reads the reminder id from the alarm intent's data URI and removes that reminder from
 * ReminderScheduler's stored list. It then posts the reminder's title and body on the scheduler's
 * channel. An intent with no data, or an id that is no longer stored, posts nothing.
 */
package com.miretro.mobile.reminders

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.miretro.mobile.MainActivity

/**
 * Runs when a reminder's alarm goes off and shows its title and body; a tap opens the app.
 */
class ReminderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val reminder = ReminderScheduler.fired(context, intent.data?.schemeSpecificPart ?: return) ?: return
    val open = PendingIntent.getActivity(
      context,
      0,
      Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE,
    )
    val notification = Notification.Builder(context, ReminderScheduler.CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_popup_reminder)
      .setContentTitle(reminder.title)
      .setContentText(reminder.body)
      .setContentIntent(open)
      .setAutoCancel(true)
      .build()
    // The reminder id is the notification tag, paired with id 0, so a second alarm for the same id
    // replaces the earlier notification.
    ReminderScheduler.notifications(context).notify(reminder.id, 0, notification)
  }
}
