package com.nortetix.sleep

internal class ItemContentTypeSelector(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items; a null result is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
