/*
 * Maps a list index to its user's content type through the supplied function.
 */
package com.nortetix.sleep

class UserContentTypeLookup(
    private val contentType: (NearUser) -> Any?,
    private val items: List<NearUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
