package com.nortetix.sleep

/** Maps an index to the key of the item at that index. */
internal class ItemsKeyLookup<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    /**
     * An index outside items throws; the list is read at call time.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
