/*
 * Adapts a per-user content-type function into a lookup by index over items.
 */
package com.nortetix.sleep

class NearbyItemsContentType(
    private val contentType: (NearUser) -> Any?,
    private val items: List<NearUser>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
