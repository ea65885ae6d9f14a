/*
 * Models one nearby-user entry parsed from server JSON, keeping every field as a string and adding
 * derived display values; from() substitutes "0" when sex or isattention is blank.
 */
package com.nortetix.sleep

import org.json.JSONObject

data class NearUser(
    val id: String,
    val nickname: String,
    val avatar: String,
    val signature: String,
    val city: String,
    val distance: String,
    val sex: String,
    val isAttention: String = "0",
    val interests: String = "",
    val recentTitle: String = ""
) {
    /**
     * Only codes "1" and "2" get a label, so the "0" that from() substitutes for a blank sex gives
     * an empty string.
     */
    val sexText: String get() = when (sex) { "1" -> "男"; "2" -> "女"; else -> "" }

    /**
     * A blank nickname falls back to the fixed prefix followed by the id, so id 42 shows as that
     * prefix plus 42.
     */
    val displayName: String get() = nickname.ifBlank { "星友" + id }

    /**
     * Splits on ASCII comma, full-width comma, hash and space, and then drops blank pieces, so
     * "a,#b" gives [a, b].
     */
    val interestsList: List<String>
        get() = interests.split(',', '，', '#', ' ').filter { it.isNotBlank() }

    val accountText: String get() = "近屿号 $id"

    companion object {
        fun from(o: JSONObject) = NearUser(
            id = o.str("id"),
            nickname = o.str("user_nickname"),
            avatar = o.str("avatar"),
            signature = o.str("signature"),
            city = o.str("city"),
            distance = o.str("distance"),
            sex = o.str("sex").ifBlank { "0" },
            isAttention = o.str("isattention").ifBlank { "0" },
            interests = o.str("interests"),
            recentTitle = o.str("recent_title")
        )
    }
}
