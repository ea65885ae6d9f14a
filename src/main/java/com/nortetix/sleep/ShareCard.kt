/*
 * Chat share card data; isVideo compares kind exactly, case included.
 */
package com.nortetix.sleep

/** 分享到聊天的卡片：kind 为 "dynamic"（动态）或 "video"（视频）。 */
data class ShareCard(val kind: String, val id: String, val title: String, val cover: String) {
    val isVideo: Boolean get() = kind == "video"
}
