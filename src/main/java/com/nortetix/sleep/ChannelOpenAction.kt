/*
 * Calls onOpen with the channel's id, uid and name, in that order.
 */
package com.nortetix.sleep

internal class ChannelOpenAction(private val onOpen: (String, String, String) -> Unit, private val ch: RadioChannel) : () -> Unit {
    override fun invoke() { onOpen(ch.id, ch.uid, ch.name) }
}
