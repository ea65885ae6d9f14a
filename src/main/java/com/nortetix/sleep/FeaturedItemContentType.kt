/*
 * Turns a per-item content-type function into a lookup by index into a fixed list; an out-of-range
 * index throws.
 */
package com.nortetix.sleep

internal class FeaturedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
