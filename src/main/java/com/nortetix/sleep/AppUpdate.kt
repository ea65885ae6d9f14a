/*
 * Asks the backend for a version policy for the installed build, keeps the answer in the
 * observable `info`, and draws it as an update dialog. `check` reads the local version code,
 * fetches and parses the policy off the main thread, then either publishes an `Info` or clears it.
 * Choosing "later" in the dialog calls `later`, which stores a per-version, per-day skip stamp in
 * SharedPreferences. `check` reads that stamp back before showing a soft update again. The
 * `checking` flag and the `info` state are shared by all callers.
 */
package com.nortetix.sleep

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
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
    /**
     * `mode` sets the behaviour: 0 or less is silent, 1 is a soft update, and 2 makes the dialog
     * forced.
     */
    data class Info(val mode: Int, val latest: Int, val version: String, val note: String, val url: String)

    /**
     * Compose state, so composables that read it recompose when it changes; null means no prompt.
     */
    var info by mutableStateOf<Info?>(null)
    private var checking = false
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("jy_update", Context.MODE_PRIVATE)
    private const val KEY_SKIP = "skip"

    /**
     * Example: `latest` 42 gives "42|" plus today's date as yyyy-MM-dd. `Locale.US` keeps the
     * digits ASCII, so stored and fresh stamps compare equal.
     */
    private fun stamp(i: Info) = "${i.latest}|" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    suspend fun check(context: Context) {
        // A call made while another is still running returns at once; the `finally` clears the
        // flag on every exit, including the early return below.
        if (checking) return; checking = true
        try {
            // 取不到本机版本号时按 0 上报
            val build = runCatching {
                // The long version code is cut to Int by `toInt`.
                PackageInfoCompat.getLongVersionCode(
                    context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
            }.getOrDefault(0)
            // Any exception from `Api.get`, or a missing first element, gives null, and `?:
            // return` exits with `info` left as it was.
            val r: JSONObject = withContext(Dispatchers.IO) {
                runCatching {
                    Api.get("Jy2.appVersion", mapOf("platform" to "android", "build" to build.toString()))
                        .optJSONObject(0)
                }.getOrNull()
            } ?: return
            // Missing keys parse as 0 or "", so an empty object gives mode 0 and no prompt.
            val i = Info(r.optInt("mode"), r.optInt("latest"), r.optString("version"),
                r.optString("note"), r.optString("url"))
            // 软更新(mode=1)当天同版本"稍后"过 → 这次不再弹
            val skipped = i.mode == 1 && prefs(context).getString(KEY_SKIP, "") == stamp(i)
            // Both "http" and "https" URLs pass the prefix test.
            info = if (i.mode <= 0 || !i.url.startsWith("http") || skipped) null else i
        } finally { checking = false }
    }

    fun later(context: Context) {
        // `apply` writes the stamp asynchronously; `info` is cleared right after in every case.
        info?.let { prefs(context).edit().putString(KEY_SKIP, stamp(it)).apply() }
        info = null
    }
}

/**
 * 新版本提示弹窗;mode == 2 为强制更新,不可关闭。
 */
@Composable
fun AppUpdateDialog(info: AppUpdate.Info) {
    val ctx = LocalContext.current
    val force = info.mode == 2
    val note = info.note.ifBlank {
        if (force) "当前版本已停止维护，请更新到最新版本后继续使用。"
        else "新版本修复了一些问题并优化了体验，建议更新。"
    }
    // Clicks outside are disabled, so only back press reaches this callback. When forced, back
    // press is off and the callback does nothing.
    Dialog(
        onDismissRequest = { if (!force) AppUpdate.later(ctx) },
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnBackPress = !force, dismissOnClickOutside = false),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 28.dp)
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Jy.cardSoft)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Box(
                modifier = Modifier.size(64.dp).clip(CircleShape).background(Jy.brand),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.ArrowDownward, null, Modifier.size(30.dp), tint = Color.White)
            }
            Text(
                if (info.version.isBlank()) "发现新版本" else "发现新版本 ${info.version}",
                color = Jy.text, fontSize = Fs.title3, fontWeight = FontWeight.Bold,
            )
            // 更新说明(长文可滚动)
            Box(Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
                // The note scrolls inside a box capped at 180dp.
                Text(note, Modifier.fillMaxWidth(), color = Jy.text2, fontSize = Fs.subheadline, textAlign = TextAlign.Center)
            }
            PrimaryButton("立即更新", onClick = {
                runCatching {
                    // `FLAG_ACTIVITY_NEW_TASK` lets the start work from a non-Activity context. If
                    // no app can open the URL, a message is shown and the dialog stays open.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { AppState.show("无法打开下载页，请到官网下载") }
            })
            if (!force) {
                // Passing a null indication makes the "later" text clickable without a ripple.
                val ia = remember { MutableInteractionSource() }
                Text("稍后再说", Modifier.clickable(ia, null) { AppUpdate.later(ctx) },
                    color = Jy.faint, fontSize = Fs.subheadline)
            }
        }
    }
}
