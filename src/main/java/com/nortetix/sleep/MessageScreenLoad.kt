/*
 * Forwards the notices state and the unread counter unchanged to loadActivity, so the message
 * screen fills whatever state it is given.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun messageScreenLoad(notes: MutableState<List<Notify>>, notifyUnread: MutableIntState) { loadActivity(notes, notifyUnread) }
