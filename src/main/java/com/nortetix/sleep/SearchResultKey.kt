/*
 * Maps any item to null, ignoring the item itself.
 */
package com.nortetix.sleep

object SearchResultKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
