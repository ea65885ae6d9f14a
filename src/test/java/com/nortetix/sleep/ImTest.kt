/*
 * Checks the Im client directly inside runBlocking, with no UI. Each signIn logs in through
 * TestBackend, sets up Im on the session's app and hands the user to AppState.onLogin. Signing in
 * again switches accounts, so messages are sent as whoever signed in last, and the lists and
 * history seen are that account's.
 */
package com.nortetix.sleep

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 50 and 52 through Im, signed in by AppState.onLogin (backend and IM stand-ins). */
@RunWith(RobolectricTestRunner::class)
class ImTest {
    private fun signIn(n: Int): String {
        val u = TestBackend.login("1380000000$n")
        Im.setup(Session.app)
        AppState.onLogin(u, JSONObject(Session.userJson()))
        return u.id
    }

    @Test fun sentMessagesComeBackInListAndHistory() = runBlocking {
        val b = signIn(2)
        signIn(1)
        assertEquals("晚安", Im.send(b, "晚安")?.text)
        Im.sendCard(b, ShareCard("dynamic", "7", "星空", "c.jpg"))
        // A card appears in the conversation list as [动态] followed by its title.
        assertEquals("[动态] 星空", Im.conversations.single { it.id == b }.last)
        assertEquals(listOf("text:晚安", "card:星空"), Im.history(b).map { "${it.kind}:${it.text}" })
        // A failed send reports the IM code through failText.
        assertNull(Im.sendImage(b, "/missing.jpg"))
        // The code left by the failed image send is added to the given text in brackets.
        assertEquals("发送失败（6017）", Im.failText("发送失败"))
    }

    @Test fun anotherUsersMessageArrivesUnread() = runBlocking {
        val b = signIn(4)
        val a = signIn(3)
        Im.send(b, "在吗")
        // Signing in as the recipient again is what brings in the message sent while the other
        // account was active.
        signIn(4)
        assertEquals(a, Im.lastIncoming)
        assertEquals(1, Im.conversations.single { it.id == a }.unread)
        assertEquals(listOf("在吗"), Im.history(a).map { it.text })
        assertEquals(0, Im.totalUnread)
    }

    @Test fun revokeAndDelete() = runBlocking {
        val peer = signIn(3)
        val me = signIn(2)
        val a = Im.send(peer, "a")!!
        val b = Im.send(peer, "b")!!
        assertTrue(Im.revoke(a.id))
        // Revoking the same message a second time returns false.
        assertFalse(Im.revoke(a.id))
        assertTrue(Im.deleteMessage(b.id))
        assertEquals(listOf("revoked"), Im.history(peer).map { it.kind })
        signIn(3)
        // The peer still has the deleted message, because delete only removes it from the sender's
        // own history.
        assertEquals(listOf("revoked", "text"), Im.history(me).map { it.kind })
        assertEquals(1, Im.revokeTick)
    }
}
