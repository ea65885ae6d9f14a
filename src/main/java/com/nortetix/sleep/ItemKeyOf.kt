/*
 * Looks up items[index] and returns the key function's result for it.
 */
package com.nortetix.sleep


internal class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
