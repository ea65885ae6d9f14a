/*
 * Adapts a two-argument key function into an index-only lookup over items.
 */
package com.nortetix.sleep

class ItemKeyLambda(private val key: (Int, Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
