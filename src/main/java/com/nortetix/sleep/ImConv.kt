package com.nortetix.sleep

/** A messages-list row. */
data class ImConv(val id: String, val name: String, val last: String, val unread: Int, val face: String = "", val time: Long = 0)
