/*
 * Maps an index to a content type by passing items[index] to contentType.
 */
package com.nortetix.sleep


internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
