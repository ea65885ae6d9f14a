/*
 * Immutable friend profile record; every field, including the attention flag, is a String.
 */
package com.nortetix.sleep

data class FriendUser(
    val id: String,
    val nickname: String,
    val avatar: String,
    val signature: String,
    val isAttention: String,
)
