/*
 * Turns a per-item key function into an index-to-key lookup over items.
 */
package com.nortetix.sleep

class MyVideosKeyWrapper<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
