package com.nortetix.sleep

import kotlin.jvm.internal.Lambda

internal class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Looks up the item's key by position; index must be within items.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
