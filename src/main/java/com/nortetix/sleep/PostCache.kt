/*
 * Keeps posts in one process-wide mutable map that any caller may change.
 */
package com.nortetix.sleep

/**
 * 帖子的内存缓存。
 */
object PostCache {
    val map = mutableMapOf<String, Post>()
}
