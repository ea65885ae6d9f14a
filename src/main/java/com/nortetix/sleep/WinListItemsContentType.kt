/*
 * Adapts a per-item contentType function to lookup by list index.
 */
package com.nortetix.sleep

class WinListItemsContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
