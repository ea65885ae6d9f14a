/*
 * Maps a list index to that Notify's key; bad indexes throw.
 */
package com.nortetix.sleep

internal class ActivityBodyKeyAt(
        val key: (Notify) -> Any,
        val items: List<Notify>,
) : (Int) -> Any {
        override fun invoke(index: Int): Any = key(items[index])
    }
