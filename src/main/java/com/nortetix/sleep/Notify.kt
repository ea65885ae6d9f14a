/*
 * Models one notification entry from server JSON and derives a type label and, for types 5 and 6,
 * a delivery status line. from() resolves the nickname and avatar across several keys and a nested
 * userinfo object.
 */
package com.nortetix.sleep

import org.json.JSONObject

data class Notify(
    val id: String, val type: String, val content: String, val time: String,
    val nickname: String, val avatar: String,
    val dynamicId: String, val videoId: String,
    val expressStatus: String, val expressNo: String,
    val recordId: String = "0",
    val hasAddress: Boolean = false
) {
    /**
     * Codes "1" to "7" map to fixed labels; any other code, including an empty one, gets the
     * generic label.
     */
    val typeText: String get() = when (type) {
        "1" -> "赞"; "2" -> "评论"; "3" -> "转发"; "4" -> "关注"
        "5" -> "中奖"; "6" -> "发货"; "7" -> "系统"
        else -> "通知"
    }

    val isDelivery: Boolean get() = type == "5" || type == "6"

    /**
     * Status "1" shows as shipped, with " · " and the tracking number appended when one is
     * present; any other status shows as not shipped.
     */
    val deliveryText: String get() = if (expressStatus == "1")
        "已发货" + if (expressNo.isBlank()) "" else " · $expressNo"
    else "平台未发货"

    companion object {
        fun from(o: JSONObject): Notify {
            // This is null when the userinfo key is absent, and the safe calls below then fall
            // back to empty strings.
            val user = o.optJSONObject("userinfo")
            // The nickname tries user_nickname, then nickname, then userinfo's user_nickname;
            // recordId defaults to "0", and hasAddress is true only for exactly "1".
            return Notify(
                id = o.str("id"), type = o.str("type"), content = o.str("content"),
                time = o.str("addtime"),
                nickname = (o.str("user_nickname").ifBlank { o.str("nickname") })
                    .ifBlank { user?.str("user_nickname") ?: "" },
                avatar = o.str("avatar").ifBlank { user?.str("avatar") ?: "" },
                dynamicId = o.str("dynamicid"), videoId = o.str("videoid"),
                expressStatus = o.str("express_status"), expressNo = o.str("express_no"),
                recordId = o.str("recordid").ifBlank { "0" },
                hasAddress = o.str("has_address") == "1"
            )
        }
    }
}
