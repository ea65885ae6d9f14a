package com.nortetix.sleep

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 50 and 52 through Im, signed in by AppState.onLogin, against the IM stand-in. */
@RunWith(RobolectricTestRunner::class)
class ImTest {
    private fun signIn(id: String) {
        System.setProperty("api.host", "http://127.0.0.1:1")
        Session.init(ApplicationProvider.getApplicationContext())
        Im.setup(Session.app)
        val raw = JSONObject().put("id", id).put("token", "t$id").put("usersign", "sig$id")
        AppState.onLogin(AppUser.from(raw), raw)
    }

    @Test fun sentMessagesComeBackInListAndHistory() = runBlocking {
        signIn("1001")
        assertEquals("晚安", Im.send("1002", "晚安")?.text)
        Im.sendCard("1002", ShareCard("dynamic", "7", "星空", "c.jpg"))
        assertEquals("[动态] 星空", Im.conversations.single { it.id == "1002" }.last)
        assertEquals(listOf("text:晚安", "card:星空"), Im.history("1002").map { "${it.kind}:${it.text}" })
        // A failed send reports the IM code through failText.
        assertNull(Im.sendImage("1002", "/missing.jpg"))
        assertEquals("发送失败（6017）", Im.failText("发送失败"))
    }

    @Test fun anotherUsersMessageArrivesUnread() = runBlocking {
        signIn("2001")
        Im.send("2002", "在吗")
        signIn("2002")
        assertEquals("2001", Im.lastIncoming)
        assertEquals(1, Im.conversations.single { it.id == "2001" }.unread)
        assertEquals(listOf("在吗"), Im.history("2001").map { it.text })
        assertEquals(0, Im.totalUnread)
    }

    @Test fun revokeAndDelete() = runBlocking {
        signIn("3001")
        val a = Im.send("3002", "a")!!
        val b = Im.send("3002", "b")!!
        assertTrue(Im.revoke(a.id))
        assertFalse(Im.revoke(a.id))
        assertTrue(Im.deleteMessage(b.id))
        assertEquals(listOf("revoked"), Im.history("3002").map { it.kind })
        signIn("3002")
        assertEquals(listOf("revoked", "text"), Im.history("3001").map { it.kind })
        assertEquals(1, Im.revokeTick)
    }
}
