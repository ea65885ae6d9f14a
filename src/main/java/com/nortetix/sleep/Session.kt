/*
 * Reads and writes the login pair, the cached user JSON, the autoplay flag and the hidden channel
 * ids in the "jy" preferences on every access. init must run first, because prefs() uses the
 * lateinit app. Every write uses apply(), so it reaches disk asynchronously.
 */
package com.nortetix.sleep

/**
 * 会话：uid（账号）+ token（凭证）。两个都有才算登录。
 */
object Session {
    private const val PREFS = "jy"
    lateinit var app: android.content.Context
    fun init(context: android.content.Context) { app = context.applicationContext }

    var uid: String
        get() = prefs().getString("uid", "") ?: ""
        set(v) { prefs().edit().putString("uid", v).apply() }

    var token: String
        get() = prefs().getString("token", "") ?: ""
        set(v) { prefs().edit().putString("token", v).apply() }

    /**
     * Only empty strings count as missing, so a whitespace-only token still counts as logged in.
     */
    fun isLoggedIn(): Boolean = uid.isNotEmpty() && token.isNotEmpty()

    fun clear() {
        // Also drops the cached user JSON, but leaves videoAutoNext and the hidden channels in
        // place.
        prefs().edit().remove("uid").remove("token").remove("user").apply()
    }

    /** 缓存 user 对象的 JSON */
    fun saveUser(json: String) { prefs().edit().putString("user", json).apply() }
    fun userJson(): String = prefs().getString("user", "") ?: ""

    /** 视频片尾连播（默认开） */
    var videoAutoNext: Boolean
        get() = prefs().getBoolean("video_autonext", true)
        set(v) { prefs().edit().putBoolean("video_autonext", v).apply() }

    /** 本地隐藏的（已解散）频道，id 集合持久化。 */
    fun hideChannel(id: String) {
        if (id.isBlank()) return
        val s = hiddenChannels().toMutableSet(); s.add(id)
        prefs().edit().putStringSet("dissolved", s).apply()
    }
    fun hiddenChannels(): Set<String> = prefs().getStringSet("dissolved", emptySet())?.toSet() ?: emptySet()

    private fun prefs() = app.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
}
