/*
 * Schedules a daily evening reminder: set() stores the on/off flag and arms or cancels a repeating
 * broadcast, and each delivery reaches onReceive, which posts the notification. enabled() reads
 * back the same flag, and set() and pending() share request code 2130, so cancel matches the alarm
 * that was armed.
 */
package com.nortetix.sleep

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// 晚安打卡提醒：每晚 21:30 发一条通知。
//
// 用 AlarmManager 的 setInexactRepeating 每天触发一次，时间不必精确。
class CheckinAlarm : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val mgr = context.getSystemService(NotificationManager::class.java)
        // Recreated on every delivery; registering an existing channel id does not add a second
        // channel.
        mgr.createNotificationChannel(NotificationChannel("checkin", "晚安打卡", NotificationManager.IMPORTANCE_DEFAULT))
        val n = Notification.Builder(context, "checkin")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("近屿 · 晚安打卡")
            .setContentText("记得来打个卡，看看今晚的睡眠状态")
            .build()
        // A fixed id means each day's notification replaces the previous one instead of stacking.
        mgr.notify(2130, n)
    }

    companion object {
        private const val KEY = "checkin_reminder"

        fun enabled(context: Context): Boolean =
            context.getSharedPreferences("jy", Context.MODE_PRIVATE).getBoolean(KEY, false)

        fun set(context: Context, on: Boolean) {
            context.getSharedPreferences("jy", Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
            val mgr = context.getSystemService(AlarmManager::class.java)
            val pi = pending(context)
            if (!on) { mgr.cancel(pi); return }
            val at = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.HOUR_OF_DAY, 21); set(java.util.Calendar.MINUTE, 30); set(java.util.Calendar.SECOND, 0)
                // Pushes a time that has already passed to the next day: called at 22:00, the
                // first alarm is tomorrow at 21:30; called at 20:00, it is today.
                if (timeInMillis <= System.currentTimeMillis()) add(java.util.Calendar.DAY_OF_YEAR, 1)
            }
            mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, at.timeInMillis, AlarmManager.INTERVAL_DAY, pi)
        }

        private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(context, 2130,
            Intent(context, CheckinAlarm::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
