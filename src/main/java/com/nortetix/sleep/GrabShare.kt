package com.nortetix.sleep

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Share text, clipboard copy and app launch helpers. */
object GrabShare {
    fun profileUrl(uid: String): String = "https://share.example/jy/u.html?id=$uid"

    /** Invite text with the user's nickname, the product (if any), the invite code and the profile link. */
    fun text(product: String? = null): String {
        // The same uid is both the invite code in the text and the id in the profile link.
        val uid = Session.uid
        val nickname = AppState.user?.nickname.orEmpty()
        // A blank nickname falls back to plain "我", with no empty brackets.
        val name = if (nickname.isBlank()) "我" else "我（$nickname）"
        val tag = if (!product.isNullOrBlank()) "正在近屿会员参与区抢「$product」" else "在近屿每天都能免费抢好礼"
        return "$name$tag，注册时填我的邀请码 $uid 帮我加胜率～\n" +
            "点开下载近屿：" + profileUrl(uid)
    }

    fun copy(context: Context, text: String) {
        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("nortetix", text))
    }

    fun openApp(context: Context, pkg: String) {
        val i = context.packageManager.getLaunchIntentForPackage(pkg)
        // A null launch intent shows a hint instead of starting an activity.
        if (i == null) AppState.show("没有找到这个应用，可以粘贴到其他平台")
        else context.startActivity(i)
    }
}
