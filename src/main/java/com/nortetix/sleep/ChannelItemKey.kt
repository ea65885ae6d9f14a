/*
 * Maps a list index to the key computed for the item there.
 */
package com.nortetix.sleep

internal class ChannelItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
