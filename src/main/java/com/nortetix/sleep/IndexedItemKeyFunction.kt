package com.nortetix.sleep

class IndexedItemKeyFunction(
    private val key: (Int, com.nortetix.sleep.SleepClip) -> Any,
    private val items: List<com.nortetix.sleep.SleepClip>,
) : (Int) -> Any {
    /**
     * Index must be within items, otherwise List access throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
