/*
 * Content-type function returning null for every item, so no types differ.
 */
package com.nortetix.sleep

object WinListItemsNoType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
