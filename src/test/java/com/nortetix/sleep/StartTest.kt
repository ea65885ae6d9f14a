/*
 * Opens MainActivity through its real onCreate at a chosen NavHost route by putting navigation
 * deep-link extras on the launch intent, signed in on the test backend.
 * everyRouteOpensWithItsArguments launches each route in turn with one shared argument bundle,
 * waits for a text that route's screen shows, and reports every route whose text never appeared.
 * postAndChatSendAboveTheTabBar types into the post page and the chat and checks that tapping send
 * reaches the backend.
 */
package com.nortetix.sleep

import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 16: MainActivity (real onCreate, signed in) opens every NavHost route with its arguments, as a deep link would. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Effects run only when the rule's clock advances, not eagerly.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    private fun launch(route: String, args: Bundle) = ActivityScenario.launch<MainActivity>(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(NavController.KEY_DEEP_LINK_IDS, intArrayOf(0, "android-app://androidx.navigation/$route".hashCode()))
            .putExtra(NavController.KEY_DEEP_LINK_EXTRAS, args))

    @Test fun everyRouteOpensWithItsArguments() {
        TestBackend.login()
        // One bundle carries every argument any route needs; each route reads only the keys it
        // declares.
        val args = bundleOf("id" to "1", "which" to "privacy", "kind" to "fans", "uid" to "2", "sid" to "1", "vid" to "1",
            "name" to "失眠的猫", "pid" to "1")
        val shows = mapOf(
            "community" to "#晚安打卡", "radio" to "环境音混音", "video" to "第1集 海边的灯塔", "message" to "有问题找我们",
            "profile" to "138****0001", "login" to "本机号码一键登录", "search" to "搜索用户 / 话题 / 动态", "publish" to "选择话题",
            "publishvideo" to "视频内容（单次仅一个）", "edit" to "编辑资料", "feedback" to "提交反馈", "comments/{id}" to "条评论",
            "post/{id}" to "分享一个睡前放松的呼吸法", "web/{which}" to "隐私政策", "list/{kind}" to "我的粉丝", "vip" to "选择套餐",
            "user/{uid}" to "近屿号 2", "series/{id}" to "共 2 集", "seriesplay/{sid}/{vid}" to "合集 · 第1集",
            "clip/{id}" to "第1集 海边的灯塔", "channels" to "深夜读书会", "channel/{id}/{uid}/{name}" to "说句晚安的话…",
            "topic/{id}/{name}" to "凌晨三点还醒着", "tasks" to "本期好礼", "grab/{pid}" to "商品详情", "appeal" to "账号申诉",
            "service" to "联系在线客服", "blocklist" to "屏蔽名单是空的", "wins" to "填写地址", "chat/{uid}/{name}" to "已关注")
        // Keeps the routes whose text did not show within 30 seconds; runCatching turns the
        // timeout into a failure, and use closes each scenario before the next launch.
        val missing = shows.filter { (route, text) ->
            launch(route, args).use {
                runCatching { rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } }.isFailure
            }
        }
        // Comparing with an empty map puts every failing route and its expected text in the
        // assertion message.
        assertEquals(emptyMap<String, String>(), missing)
    }

    /** Issue 20: the tab bar floats over the post page and the chat; a tap on their 发送 sends instead of opening 我的. */
    @Test fun postAndChatSendAboveTheTabBar() {
        TestBackend.login()
        // Waits for a text field, types, waits for the send button, taps it, then waits until sent
        // reports that the message arrived.
        fun send(route: String, args: Bundle, text: String, button: SemanticsMatcher, sent: () -> Boolean) = launch(route, args).use {
            rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasSetTextAction()).performTextInput(text)
            rule.waitUntil(30_000) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(button).performClick()
            rule.waitUntil(30_000, sent)
        }
        // On the post page the button is found by its text, in the chat by its content
        // description.
        send("post/{id}", bundleOf("id" to "1"), "晚安", hasText("发送")) { AppState.toast == "评论成功" }
        send("chat/{uid}/{name}", bundleOf("uid" to "2", "name" to "失眠的猫"), "睡了吗", hasContentDescription("发送")) {
            Im.conversations.any { it.id == "2" && it.last == "睡了吗" }
        }
    }
}
