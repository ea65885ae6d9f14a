/*
 * Turns a per-user key function into a key lookup by index over items.
 */
package com.nortetix.sleep

class NearbyItemsKey(
    private val key: (NearUser) -> Any,
    private val items: List<NearUser>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
