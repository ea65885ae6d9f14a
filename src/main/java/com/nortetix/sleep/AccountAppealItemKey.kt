package com.nortetix.sleep

/** Turns the item key selector of a lazy `items` list into one taking the item's index. */
private class AccountAppealItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
