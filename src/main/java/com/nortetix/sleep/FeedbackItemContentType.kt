/*
 * Adapts a per-item content-type function into an index lookup; an out-of-range index throws.
 */
package com.nortetix.sleep

class FeedbackItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
