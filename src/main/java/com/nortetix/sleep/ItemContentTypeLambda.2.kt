package com.nortetix.sleep

/**
 * Maps an index to that item's content type, which may be null.
 */
class ItemContentTypeLambda<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
