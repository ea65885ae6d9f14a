package com.nortetix.sleep

/** 剧信息 */
data class SeriesInfo(
    val id: String, val title: String, val cover: String, val intro: String,
    val isVipSeries: Boolean, val isCollected: Boolean, val isUserVip: Boolean
)
