/*
 * Adapts a per-item content-type function into an index-based lookup over items.
 */
package com.nortetix.sleep

class MyVideosContentTypeWrapper<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
