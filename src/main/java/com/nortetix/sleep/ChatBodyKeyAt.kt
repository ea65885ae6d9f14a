/*
 * Maps a list index to that ImConv's key; bad indexes throw.
 */
package com.nortetix.sleep

internal class ChatBodyKeyAt(
        val key: (ImConv) -> Any,
        val items: List<ImConv>,
) : (Int) -> Any {
        override fun invoke(index: Int): Any = key(items[index])
    }
