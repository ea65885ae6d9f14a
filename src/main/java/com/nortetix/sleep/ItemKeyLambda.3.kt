package com.nortetix.sleep

/**
 * Maps an index to that item's key. An out-of-range index throws.
 */
class ItemKeyLambda<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
