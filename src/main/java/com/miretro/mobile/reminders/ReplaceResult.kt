/*
 * Holds the counts from ReminderScheduler.replaceAll that are passed back to JavaScript.
 */
package com.miretro.mobile.reminders

data class ReplaceResult(val scheduled: Int, val cancelled: Int)
