/*
 * Keeps blocked ids as a string set in local preferences and bumps a Compose counter after each
 * write, so screens that filter by it run again.
 */
package com.nortetix.sleep

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

// 本地拉黑：黑名单只存在本机。
object Blocklist {
    private const val KEY = "blocked"

    // 变更时递增，供界面据此重新过滤。
    var version by mutableIntStateOf(0)

    private fun prefs() = Session.app.getSharedPreferences("jy", Context.MODE_PRIVATE)

    fun ids(): Set<String> = prefs().getStringSet(KEY, emptySet()) ?: emptySet()

    fun isBlocked(id: String): Boolean = id.isNotEmpty() && ids().contains(id)

    fun add(id: String) {
        if (id.isBlank()) return
        // Writes a copy and leaves the set read from preferences unedited; version rises even when
        // the id was already there.
        prefs().edit().putStringSet(KEY, ids().toMutableSet().also { it.add(id) }).apply()
        version++
    }

    fun remove(id: String) {
        prefs().edit().putStringSet(KEY, ids().toMutableSet().also { it.remove(id) }).apply()
        version++
    }
}
