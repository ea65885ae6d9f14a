/*
 * Models one chat message; digest reduces it to a one-line preview string.
 */
package com.nortetix.sleep

/** One message in a chat. `self` = sent by me. */
data class ImLine(
    val id: String, val kind: String, val text: String, val media: String,
    val duration: Int, val self: Boolean, val extra: String,
    val face: String = "",
    val lng: Double = 0.0, val lat: Double = 0.0,          // kind == "location"
) {
    /**
     * Media kinds get bracketed tags, and vcard, card and location append text; unknown kinds
     * return text unchanged.
     */
    val digest: String get() = when (kind) {
        "image" -> "[图片]"
        "sound" -> "[语音]"
        "video" -> "[视频]"
        "vcard" -> "[视频] $text"
        "card" -> "[动态] $text"
        "location" -> "[位置] $text"
        "revoked" -> "撤回了一条消息"
        else -> text
    }
}
