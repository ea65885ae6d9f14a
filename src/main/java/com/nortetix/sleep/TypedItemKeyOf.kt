/*
 * Adapts a per-item key function into a lookup by list index.
 */
package com.nortetix.sleep

class TypedItemKeyOf<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
