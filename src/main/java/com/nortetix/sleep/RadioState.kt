/*
 * Holds the sleep radio's screen state as Compose snapshot values: a sleep countdown, the daily
 * check-in streak and dates, room and awake counts, weather, and the sound and story lists. The
 * countdown ticks on the main looper once a second and stops every player when it reaches zero.
 * Check-in data is cached in the "jy_radio" preferences, which ensureLoaded reads once. A check-in
 * is saved locally first, then overwritten by server values when the user is logged in. The
 * loaders fetch on the IO dispatcher and keep the old values when a request fails.
 */
package com.nortetix.sleep

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Global radio state. */
object RadioState {

    /**
     * Timer callbacks are posted to the main looper, so tick reads and writes remaining on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    var remaining by mutableIntStateOf(0)
    var timerMinutes by mutableIntStateOf(0)

    var checkinStreak by mutableIntStateOf(0)
    var checkedToday by mutableStateOf(false)
    /** 打卡日期集合 yyyy-MM-dd。*/
    val checkinDates: SnapshotStateList<String> = mutableStateListOf<String>()
    var roomName by mutableStateOf("")
    var awake by mutableStateOf("0")
    var weather by mutableStateOf<WeatherNow?>(null)
    var sounds by mutableStateOf<List<AmbientItem>>(emptyList())
    var stories by mutableStateOf<List<Story>>(emptyList())


    /** 当前播放引擎；定时结束时用它停止播放。*/
    var engine: AmbientEngine? = null

    private var loaded = false

    /**
     * Reposts itself until remaining reaches 0, then stops playback instead of reposting. If
     * remaining is already 0 it does nothing, so a cancelled timer cannot restart.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (remaining > 0) {
                remaining -= 1
                if (remaining == 0) fadeOutAndStop() else handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Looked up again on every access, so Session.app must be set before any check-in method runs.
     */
    private val prefs: SharedPreferences get() = Session.app.getSharedPreferences("jy_radio", Context.MODE_PRIVATE)

    fun ensureLoaded() {
        if (loaded) return
        // The flag is set before reading, so later calls skip the reload even if a server load has
        // changed the state since.
        loaded = true
        checkinStreak = prefs.getInt("jy_checkin_streak", 0)
        checkinDates.clear()
        // Splitting an empty string gives one blank entry, which the filter drops.
        checkinDates.addAll((prefs.getString("jy_checkin_dates", "") ?: "").split(",").filter { it.isNotBlank() })
        checkedToday = prefs.getString("jy_checkin_date", "") == todayKey()
    }

    fun setTimer(minutes: Int) {
        timerMinutes = minutes
        // Removing the pending tick first means repeated calls never run two countdowns. For
        // example, setTimer(15) sets remaining to 900.
        handler.removeCallbacks(tick)
        if (minutes <= 0) {
            remaining = 0
        } else {
            remaining = minutes * 60
            handler.postDelayed(tick, 1000)
        }
    }

    private fun fadeOutAndStop() {
        engine?.stopAll()
        timerMinutes = 0
        StoryPlayer.stop()
        UploadedAmbientPlayer.stopAll()
    }

    /**
     * Shows minutes and seconds, for example 125 becomes "02:05", and is empty once the timer is
     * off.
     */
    val remainingText
        get() = if (remaining <= 0) "" else String.format("%02d:%02d", remaining / 60, remaining % 60)

    val weekCount: Int
        get() {
            // Builds keys for today and the six days before it, stepping back 24 hours each, then
            // counts stored dates in that window.
            val days = (0..6).map { key(Date(System.currentTimeMillis() - it * 86400000L)) }.toSet()
            return checkinDates.count { it in days }
        }

    /** 睡眠评分：58 + 连续天数 ×3，打卡 +10，封顶 100。*/
    val sleepScore get() = minOf(100, 58 + checkinStreak * 3 + if (checkedToday) 10 else 0)

    suspend fun checkIn() {
        if (checkedToday) return
        // The streak goes on only if the last saved check-in was yesterday. A streak of 4 then
        // becomes 5, and any gap resets it to 1.
        val wasYesterday = prefs.getString("jy_checkin_date", "") == yesterdayKey()
        checkinStreak = if (wasYesterday) checkinStreak + 1 else 1
        if (todayKey() !in checkinDates) checkinDates.add(todayKey())
        checkedToday = true
        // Saved before the network call, so the local check-in survives a failed request.
        prefs.edit().putString("jy_checkin_date", todayKey()).putInt("jy_checkin_streak", checkinStreak).putString("jy_checkin_dates", checkinDates.joinToString(",")).apply()
        AppState.show("打卡成功，已连续 $checkinStreak 天")
        if (!Session.isLoggedIn()) return
        // A failed or empty response returns early and keeps the local streak.
        val row = withContext(Dispatchers.IO) {
            runCatching { Api.get("Radio.checkIn").optJSONObject(0) }.getOrNull()
        } ?: return
        row.str("streak").toIntOrNull()?.let { checkinStreak = it; prefs.edit().putInt("jy_checkin_streak", it).apply() }
        if ((row.str("reward_vip_days").toIntOrNull() ?: 0) > 0) AppState.show("连续 7 天，赠送 3 天会员 🎉")
    }

    /** 登录后从服务端拉打卡状态，覆盖 prefs 的缓存。*/
    suspend fun loadCheckinFromServer() {
        if (!Session.isLoggedIn()) return

        val row = withContext(Dispatchers.IO) {
            runCatching { Api.get("Radio.getCheckinInfo").optJSONObject(0) }.getOrNull()
        } ?: return

        row.str("streak").toIntOrNull()?.let { checkinStreak = it }
        // Any value other than "1" counts as not checked in.
        checkedToday = row.str("checked_today") == "1"
        val dates = row.optJSONArray("dates")
        // A missing or empty date array keeps the local list.
        if (dates != null && dates.length() > 0) {
            checkinDates.clear()
            for (i in 0 until dates.length()) checkinDates.add(dates.optString(i))
        }
        // Today's key is saved only when checked, so ensureLoaded gives the same checkedToday on
        // the next start.
        prefs.edit().putInt("jy_checkin_streak", checkinStreak)
            .putString("jy_checkin_date", if (checkedToday) todayKey() else "")
            .putString("jy_checkin_dates", checkinDates.joinToString(",")).apply()
    }

    /** 加载房间名与清醒人数，同步 Place，并刷新天气。 */
    suspend fun loadExtras() {
        withContext(Dispatchers.IO) {
            val row = runCatching { Api.get("Radio.getAwakeCount").optJSONObject(0) }.getOrNull()
            if (row != null) { roomName = row.str("room_name"); awake = row.str("awake").ifBlank { "0" } }
            // Place 同步失败不影响其余加载。
            runCatching { Place.sync() }
            // 天气读取失败时保留旧值。
            loadWeather()?.let { weather = it }
        }
    }

    suspend fun loadSounds(): Result<List<AmbientItem>> {
        val r = withContext(Dispatchers.IO) {
            runCatching { Api.get("Radio.getAmbientSounds").jsonList().map(AmbientItem::from) }
        }
        r.onSuccess { sounds = it }
        return r
    }

    suspend fun loadStories(): Result<List<Story>> {
        val r = withContext(Dispatchers.IO) {
            runCatching { Api.get("Radio.getStoryList").jsonList().map(Story::from) }
        }
        r.onSuccess { stories = it }
        return r
    }

    /**
     * Locale.US keeps the date digits ASCII, so the saved keys compare equal whatever the device
     * locale.
     */
    private fun key(d: Date) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)
    private fun todayKey() = key(Date())
    private fun yesterdayKey() = key(Date(System.currentTimeMillis() - 86400000L))
}
