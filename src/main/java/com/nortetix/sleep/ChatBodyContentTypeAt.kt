/*
 * Maps a list index to that ImConv's content type; out-of-range indexes throw.
 */
package com.nortetix.sleep

internal class ChatBodyContentTypeAt(
        val contentType: (ImConv) -> Any?,
        val items: List<ImConv>,
) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
