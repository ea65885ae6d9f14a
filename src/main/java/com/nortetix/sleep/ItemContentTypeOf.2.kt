package com.nortetix.sleep

/**
 * Turns an index into contentType(items[i]); i must be inside items' bounds.
 */
class ItemContentTypeOf<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
