package com.nortetix.sleep

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 检查后端下发的版本策略:
 *  · mode<=0 → 不打扰
 *  · mode=1 → 软更新,点"稍后"后当天同一版本不再弹
 *  · mode>0 且 url 以 http 开头才会给出 [info]
 */
object AppUpdate {
    data class Info(val mode: Int, val latest: Int, val version: String, val note: String, val url: String)

    var info by mutableStateOf<Info?>(null)
    private var checking = false
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("jy_update", Context.MODE_PRIVATE)
    private const val KEY_SKIP = "skip"

    /**
     * Stamp is "latest|" plus today's date as yyyy-MM-dd, such as "42|" and the date, so it stops
     * matching on the next day or when latest changes.
     */
    private fun stamp(i: Info) = "${i.latest}|" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    suspend fun check(context: Context) {
        // A second call while one is running returns at once. The finally block clears the flag on
        // every exit.
        if (checking) return; checking = true
        try {
            // 取不到本机版本号时按 0 上报
            val build = runCatching {
                PackageInfoCompat.getLongVersionCode(
                    context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
            }.getOrDefault(0)
            // A failed request or an empty array returns early and leaves info unchanged.
            val r: JSONObject = withContext(Dispatchers.IO) {
                runCatching {
                    Api.get("Jy2.appVersion", mapOf("platform" to "android", "build" to build.toString()))
                        .optJSONObject(0)
                }.getOrNull()
            } ?: return
            val i = Info(r.optInt("mode"), r.optInt("latest"), r.optString("version"),
                r.optString("note"), r.optString("url"))
            // 软更新(mode=1)当天同版本"稍后"过 → 这次不再弹
            val skipped = i.mode == 1 && prefs(context).getString(KEY_SKIP, "") == stamp(i)
            info = if (i.mode <= 0 || !i.url.startsWith("http") || skipped) null else i
        } finally { checking = false }
    }

    fun later(context: Context) {
        // Only one skip stamp is kept, so a newer one replaces the last.
        info?.let { prefs(context).edit().putString(KEY_SKIP, stamp(it)).apply() }
        info = null
    }
}
