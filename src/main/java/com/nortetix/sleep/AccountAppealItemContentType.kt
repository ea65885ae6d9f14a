package com.nortetix.sleep

/** Turns the item contentType selector of a lazy `items` list into one taking the item's index. */
private class AccountAppealItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
