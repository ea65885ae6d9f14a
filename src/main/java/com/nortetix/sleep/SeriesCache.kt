/*
 * Caches each series' episode list in a concurrent map: preload fills it and episodes reads it,
 * returning null until it is loaded.
 */
package com.nortetix.sleep

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 剧集缓存：同一部剧的剧集只拉取一次，避免重复请求。 */
object SeriesCache {
    private val cache = java.util.concurrent.ConcurrentHashMap<String, List<SleepClip>>()

    fun episodes(id: String): List<SleepClip>? = cache[id]

    suspend fun preload(id: String) {
        if (id.isBlank() || id == "0" || cache.containsKey(id)) return
        val eps = withContext(Dispatchers.IO) {
            runCatching { VideoApi.series(id) }.getOrNull()
        }?.second?.takeIf { it.isNotEmpty() }
        // Failed or empty fetches are not stored, so a later preload tries again.
        if (eps != null) cache[id] = eps
    }
}
