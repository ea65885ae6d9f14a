/*
 * Keeps the current punishments and one pending punishment notice as Compose state, with the ids
 * of notices already seen stored in the "jy" preferences. refresh() fetches Safety.status and
 * replaces active. It then sets notice to the first punishment whose id is not in the seen set.
 * markSeen() adds an id to that set and clears notice, and muteText() builds its message from
 * active.
 */
package com.nortetix.sleep

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 安全中心：当前生效的处罚与处罚通知。
 */
object SafetyCenter {
    /** 当前生效的处罚列表 */
    var active by mutableStateOf<List<JSONObject>>(emptyList())

    /** 待展示的处罚通知（刷新时发现未确认过的新处罚） */
    var notice by mutableStateOf<JSONObject?>(null)

    private val prefs get() = Session.app.getSharedPreferences("jy", Context.MODE_PRIVATE)

    /** 拉取当前生效处罚；发现没确认过的新处罚就标记为待展示通知 */
    suspend fun refresh() {
        // A logged-out user has no punishments; notice is left as it was.
        if (!Session.isLoggedIn()) { active = emptyList(); return }
        // A failed request gives null, so the method returns before changing active or notice.
        val list = withContext(Dispatchers.IO) {
            runCatching {
                val d = Api.get("Safety.status").optJSONObject(0)
                d?.optJSONArray("punish")?.let { jsonList(it) } ?: emptyList<JSONObject>()
            }.getOrNull()
        } ?: return // 网络失败保持原状
        active = list
        // 没确认过的新处罚 → 待展示通知
        val seen = prefs.getStringSet("jy_punish_seen", emptySet()) ?: emptySet()
        // This only ever sets notice and never clears it, so an earlier unseen notice stays.
        list.firstOrNull { str(it, "id") !in seen }?.let { notice = it }
    }

    /** 禁言提示文案（无禁言返回 null） */
    fun muteText(): String? {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA)
        // An until value that cannot be parsed counts as still in force, so the mute is reported.
        val m = active.firstOrNull { str(it, "type") == "mute" &&
            (str(it, "until") == "永久" || runCatching { sdf.parse(str(it, "until"))!!.time > System.currentTimeMillis() }.getOrDefault(true)) }
            ?: return null
        return "你已被禁言（${if (str(m, "until") == "永久") "永久" else str(m, "until") + " 解除"}），期间不能发评论和聊天消息"
    }

    fun markSeen(item: JSONObject) {
        // Works on a copy, because the set that SharedPreferences returns must not be changed in
        // place.
        val s = (prefs.getStringSet("jy_punish_seen", emptySet()) ?: emptySet()).toMutableSet()
        s.add(str(item, "id"))
        prefs.edit().putStringSet("jy_punish_seen", s).apply()
        notice = null
    }
}
