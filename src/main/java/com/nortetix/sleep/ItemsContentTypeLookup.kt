package com.nortetix.sleep

/** Maps an index to the content type of the item at that index. */
internal class ItemsContentTypeLookup<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    /**
     * An index outside items throws; the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
