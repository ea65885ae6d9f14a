package com.nortetix.sleep

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1's non-UI half (session kept across launches, user refreshed on resume) and the toast every job shows. */
@RunWith(RobolectricTestRunner::class)
class LaunchSessionTest {
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createComposeRule(StandardTestDispatcher())

    @Test fun loginBootAndResumeRefresh() {
        val u = TestBackend.register("13900000101")
        val raw = JSONObject(Session.userJson())
        Session.clear(); AppState.user = null
        AppState.onLogin(u, raw)
        assertEquals(listOf(u.id, u.token), listOf(Session.uid, Session.token))
        // next launch: the cached user comes back without a request
        AppState.user = null; AppState.boot()
        assertEquals(u.id, AppState.user?.id)
        Api.get("User.updateFields", mapOf("fields" to """{"user_nickname":"夜航"}"""))
        runBlocking { ResumeRefresh.refreshOnResume() }
        assertEquals("夜航", AppState.user?.nickname)
        // a corrupt cache leaves boot logged out instead of failing
        Session.saveUser("{"); AppState.user = null; AppState.boot()
        assertNull(AppState.user)
    }

    @Test fun toastShowsThenClears() {
        AppState.show("已保存")
        rule.setContent { Box { ToastHost(this) } }
        rule.onNodeWithText("已保存").assertExists()
        rule.mainClock.advanceTimeBy(2100)
        rule.waitForIdle()
        assertNull(AppState.toast)
    }
}
