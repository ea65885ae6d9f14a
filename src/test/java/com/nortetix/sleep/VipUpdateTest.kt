/*
 * Runs the VIP purchase and update-prompt flows against the in-process backend inside a
 * ComponentActivity. The purchase test drives VipScreen through both payment methods. It then
 * calls createOrder and confirmOrder directly, flipping the stored order to paid to see VIP
 * granted. The update test edits the backend's version config in place, runs the resume refresh
 * and reads AppUpdate.info, restoring the config in finally.
 */
package com.nortetix.sleep

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.nortetix.backend.Db
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 69 (VIP purchase, unpaid on the billing stand-ins) and 70 (update prompt). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")   // tall enough that no step scrolls: a scroll waits on the standard dispatcher
class VipUpdateTest {
    /**
     * Outermost rule, so its after step runs after the compose rule has finished.
     */
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * Only counts matching nodes; it does not check they are displayed.
     */
    private fun waitText(t: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(t: String) = rule.onNodeWithText(t).performClick()
    /**
     * The timeout is swallowed so a mismatch fails on assertEquals, which reports the toast that
     * did appear.
     */
    private fun waitToast(t: String) { runCatching { rule.waitUntil(30_000) { AppState.toast == t } }; assertEquals(t, AppState.toast) }

    @Test fun buyVipStaysUnpaid() {
        TestBackend.register("13900000069"); AppState.boot()
        var web = ""
        rule.setContent { CompositionLocalProvider(LocalNav provides rememberNavController()) { VipScreen { web = it } } }
        waitText("月度会员"); rule.onNodeWithText("开通VIP").assertExists()
        tap("立即开通")
        // WeChat is the default choice and is not installed here, so the first 立即开通 only toasts.
        waitToast("未检测到微信，请安装微信或改用支付宝")
        tap("支付宝"); tap("立即开通")
        waitToast("支付未完成，请稍后再试")
        tap("《会员服务协议》")
        // The agreement link calls VipScreen's callback with "service".
        assertEquals("service", web)
        runBlocking { AppState.refresh() }
        assertFalse(AppState.user!!.isVip)
        // only test code can mark an order paid; then the confirm grants VIP
        val order = runBlocking { createOrder(false, "month") }.getOrThrow()
        assertEquals("订单未支付", runBlocking { confirmOrder("User.confirmVipOrder", order) }.exceptionOrNull()?.message)
        // Marked paid under the same Db lock the backend's handlers hold, since the server answers
        // requests on its own threads.
        synchronized(Db) { Db.orders[order.str("orderno")]!!.paid = true }
        // Once paid the confirm succeeds; the backend removes the order and adds the month
        // product's days, so gradeText becomes the product name.
        assertTrue(runBlocking { confirmOrder("User.confirmVipOrder", order) }.isSuccess)
        assertEquals("月度会员", AppState.user!!.gradeText)
    }

    @Test fun updatePromptSoftThenForced() {
        TestBackend.init()
        // v is the live object the backend serves, so the puts below change the next version
        // check.
        val v = synchronized(Db) { Db.config.getJSONObject("version") }
        try {
            // latest 99 is above the app's version, giving a prompt that can be dismissed.
            v.put("latest", 99).put("version", "2.0").put("url", "https://dl.example/jy.apk")
            runBlocking { ResumeRefresh.refreshOnResumeWith(rule.activity) }
            rule.setContent { AppUpdate.info?.let { AppUpdateDialog(it) } }
            waitText("发现新版本 2.0")
            rule.onNodeWithText("稍后再说").performClick()
            assertNull(AppUpdate.info)
            runBlocking { ResumeRefresh.refreshOnResumeWith(rule.activity) }
            assertNull(AppUpdate.info)   // same version, same day: stays hidden
            // min 99 makes the installed version too old, so the prompt returns as mode 2 with no
            // 稍后再说, even though it was dismissed today.
            v.put("min", 99)
            runBlocking { ResumeRefresh.refreshOnResumeWith(rule.activity) }
            waitText("立即更新")
            assertEquals(2, AppUpdate.info!!.mode)
            rule.onNodeWithText("稍后再说").assertDoesNotExist()
        } finally {
            // Restores the config and clears AppUpdate.info so later tests in this JVM see no
            // update.
            v.put("latest", 0).put("min", 0).put("version", "1.0").put("url", ""); AppUpdate.info = null
        }
    }
}
