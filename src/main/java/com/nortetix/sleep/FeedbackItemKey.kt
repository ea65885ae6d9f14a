/*
 * Maps an index to the key function's result for that item in items.
 */
package com.nortetix.sleep

class FeedbackItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
