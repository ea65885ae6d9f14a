package com.nortetix.sleep

import kotlin.jvm.internal.Lambda

internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Looks up the item's content type by position; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
