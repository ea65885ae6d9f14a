/*
 * Holds the signed-in user and a pending toast as Compose state, so UI that reads them recomposes
 * when they change. boot restores the user from Session's cached JSON. onLogin stores the uid,
 * token and raw JSON in Session before publishing the user and logging into Im, and logout undoes
 * this. refresh reloads the user over the network.
 */
package com.nortetix.sleep

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** 全局单例状态。 */
object AppState {
    var user by mutableStateOf<AppUser?>(null)
    var toast by mutableStateOf<String?>(null)

    /**
     * Needs both an in-memory user and a Session that reports logged in.
     */
    val loggedIn get() = user != null && Session.isLoggedIn()

    /** 启动时恢复登录态（读本地缓存的用户 JSON）。 */
    fun boot() {
        val cached = Session.userJson()
        if (cached.isNotBlank() && Session.isLoggedIn()) {
            // Corrupt cached JSON leaves user null instead of throwing.
            user = runCatching { AppUser.from(JSONObject(cached)) }.getOrNull()
        }
    }

    fun onLogin(u: AppUser, raw: JSONObject) {
        Session.uid = u.id
        Session.token = u.token
        Session.saveUser(raw.toString())
        user = u
        Im.loginCurrent()
    }

    fun logout() {
        // A failed logout request is ignored, so local sign-out still happens.
        runCatching { Api.get("Login.logout") }
        Im.logout()
        Session.clear()
        user = null
    }

    fun show(msg: String) { toast = msg }

    /**
     * 刷新用户信息。
     * 必须在子线程调用，内部走网络。
     */
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun refresh() {
        if (!Session.isLoggedIn()) return
        val ret = Api.get("User.getBaseInfo")
        val obj = ret.optJSONObject(0) ?: return
        val freshUser = AppUser.from(obj)
        val previous = user
        // Keeps the previous grade when the fresh one is empty or looksInferred flags it. For
        // example, a previous "gold" plus an inferred fresh grade gives "gold".
        val keptGrade =
            if (freshUser.vipGrade.isEmpty() ||
                AppUser.looksInferred(freshUser.vipGrade, freshUser.vipDaysLeft)
            ) {
                previous?.vipGrade?.takeIf { it.isNotEmpty() } ?: freshUser.vipGrade
            } else {
                freshUser.vipGrade
            }
        // Non-VIP users always end with an empty grade.
        val resolvedGrade = if (freshUser.isVip) keptGrade else ""
        user = freshUser.copy(vipGrade = resolvedGrade)
        Session.saveUser(obj.toString())
    }

    /**
     * Runs refresh on a new thread and discards any exception.
     */
    fun refreshAsync() { Thread { runCatching { refresh() } }.start() }
}
