/*
 * Holds one reminder parsed from the JavaScript array, with its trigger time in milliseconds.
 */
package com.miretro.mobile.reminders

data class StoredReminder(
  val id: String,
  val triggerAtMillis: Long,
  val title: String,
  val body: String,
)
