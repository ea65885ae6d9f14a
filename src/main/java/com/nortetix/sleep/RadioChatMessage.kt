/*
 * Holds one chat message read from a JSON object, turning its time and voice length into numbers.
 */
package com.nortetix.sleep

import org.json.JSONObject

data class RadioChatMessage(
    val id: String,
    val uid: String,
    val nickname: String,
    val avatar: String,
    val content: String,
    val addtime: Long,
    val type: String,
    val voice: String,
    val voiceLength: Int
) {
    /**
     * Only type "1" is a voice message; a blank type becomes "0" and reads as non-voice.
     */
    val isVoice: Boolean get() = type == "1"

    companion object {
        /**
         * An addtime or voice_length that will not parse, such as "abc", becomes 0 instead of
         * throwing.
         */
        fun from(o: JSONObject) = RadioChatMessage(
            id = o.str("id"),
            uid = o.str("uid"),
            nickname = o.str("nickname"),
            avatar = o.str("avatar"),
            content = o.str("content"),
            addtime = o.str("addtime").toLongOrNull() ?: 0L,
            type = o.str("type").ifBlank { "0" },
            voice = o.str("voice"),
            voiceLength = o.str("voice_length").toIntOrNull() ?: 0
        )
    }
}
