/*
 * Adapts a per-item key function to lookup by list index.
 */
package com.nortetix.sleep

class WinListItemsKey(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
