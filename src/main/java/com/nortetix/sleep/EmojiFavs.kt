package com.nortetix.sleep

import android.content.Context

object EmojiFavs {
    private const val KEY = "jy_emoji_favs"

    private fun prefs() = Session.app.getSharedPreferences("jy", Context.MODE_PRIVATE)

    /**
     * Empty pieces are dropped, so an unset key loads as an empty list.
     */
    fun load(): List<String> =
        (prefs().getString(KEY, "") ?: "")
            .split("\u0001").filter { it.isNotEmpty() }

    fun save(list: List<String>) {
        prefs().edit().putString(KEY, list.joinToString("\u0001")).apply()
    }
}
