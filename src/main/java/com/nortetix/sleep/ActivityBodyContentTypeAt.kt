/*
 * Maps a list index to that Notify's content type; out-of-range indexes throw.
 */
package com.nortetix.sleep

internal class ActivityBodyContentTypeAt(
        val contentType: (Notify) -> Any?,
        val items: List<Notify>,
) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
