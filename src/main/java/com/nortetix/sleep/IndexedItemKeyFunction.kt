/*
 * Adapts an (index, clip) key function to an index-only lookup over items.
 */
package com.nortetix.sleep

class IndexedItemKeyFunction(
    private val key: (Int, SleepClip) -> Any,
    private val items: List<SleepClip>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
