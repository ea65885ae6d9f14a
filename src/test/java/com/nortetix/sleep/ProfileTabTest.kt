/*
 * Exercises the profile tab and the pages reached from it with Compose UI tests under Robolectric.
 * Each test uses either a freshly registered account or a fixed backend account. Screens are
 * composed through show, which clears AppState.toast and provides a NavController. Navigation
 * callbacks are replaced by lambdas that append a route string to opened, so a test can assert
 * where a tap would lead. Steps are driven by clicks on visible text and checked by polling the
 * semantics tree, AppState.toast, or the backend's Db and Api. Some state is set directly, such as
 * AppState.user, Db.follows and SafetyCenter.notice, to reach a case quickly.
 */
package com.nortetix.sleep

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.compose.rememberNavController
import com.nortetix.backend.Db
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Jobs 55-62: the profile tab and its pages on the backend stand-in, each with an account of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ProfileTabTest {
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private val T = 30_000L
    /**
     * Routes recorded by the screens' callbacks in call order. JUnit builds a new test instance
     * for each test, so the list starts empty every time.
     */
    private val opened = mutableListOf<String>()

    /**
     * True when any node's text contains t as a substring. waitText and waitGone poll it in
     * opposite directions.
     */
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = rule.waitUntil(T) { has(t) }
    private fun waitGone(t: String) = rule.waitUntil(T) { !has(t) }
    private fun waitToast(t: String) = rule.waitUntil(T) { AppState.toast == t }
    private fun field(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onLast()
    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    /**
     * Registers a new account, makes it the signed-in user and clears the last toast, so a later
     * waitToast cannot match a stale message.
     */
    private fun user(mobile: String) = TestBackend.register(mobile).also { AppState.user = it; AppState.toast = null }
    /**
     * Clears the toast before setContent for the same reason. The setter is called through the
     * property reference, and let only chains setContent after it.
     */
    private fun show(content: @Composable () -> Unit) = AppState::toast.set(null).let { rule.setContent {
        CompositionLocalProvider(LocalNav provides rememberNavController(), content = content)
    } }

    /**
     * Uses an existing backend account whose header shows a masked number and a monthly
     * membership. The entries and the menu are then tapped in turn, ending with clearing the
     * cache.
     */
    @Test fun job55_homeVipCardAndMenu() {
        AppState.user = TestBackend.login("13800000003")
        show { ProfileScreen({ opened += "login" }, { opened += "vip" }, { opened += "web/$it" }, { opened += "list/$it" },
            { opened += "edit" }, { opened += "blocklist" }, { opened += "wins" }, { opened += "appeal" }) }
        waitText("138****0003")
        rule.onNodeWithText("月度会员").assertExists()
        assertTrue(has("到期 · 剩余"))
        click("近屿会员"); click("粉丝"); click("领取记录")
        // A file placed in the cache directory, so that clearing the cache can be checked by its
        // removal.
        File(rule.activity.cacheDir, "img.tmp").writeText("x")
        rule.onNodeWithContentDescription("更多").performClick()
        click("社区公约")
        rule.onNodeWithContentDescription("更多").performClick()
        click("清除缓存")
        waitToast("缓存已清除")
        assertFalse(File(rule.activity.cacheDir, "img.tmp").exists())
        // Only entries that navigate are recorded, in tap order. Clearing the cache adds nothing
        // to the list.
        assertEquals(listOf("vip", "list/fans", "wins", "web/community"), opened)
        // Logged out: the header and the entries ask for login, the menu has no account items.
        AppState.user = null
        // The screen follows AppState.user, so setting it to null switches the header to the login
        // prompt while the same composition stays on screen.
        waitText("登录 / 注册")
        click("好友")
        assertEquals("login", opened.last())
        rule.onNodeWithContentDescription("更多").performClick()
        assertFalse(has("退出登录") || has("屏蔽名单"))
    }

    /**
     * The album is faked by a registry that answers every launch with one content URI whose stream
     * is an 8×8 PNG. Changing the avatar therefore uploads a decodable image.
     */
    @Test fun job56_editProfileWithAvatarAndBirthday() {
        val me = user("13900001301")
        val pic = Uri.parse("content://media.test/avatar")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(pic) {
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray().inputStream()
        }
        val album = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                @Suppress("UNCHECKED_CAST")
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(code, pic as O)
                }
            }
        }
        var done = 0
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides album) { EditProfileScreen { done++ } } }
        click("更换头像")
        // Spaces only, to check that a blank nickname is kept out of the save while the other
        // fields still go through.
        field(me.nickname).performTextReplacement("   ")
        field("写一句话介绍自己").performTextInput("早睡早起")
        // This choice is stored as sex "1", as the assertion further down reads back.
        click("男")
        click("未设置")
        // DatePickerDialog months are zero-based, so updateDate(1995, 4, 20) selects 20 May, shown
        // as 1995-05-20. The dialog is a platform view, so its positive button is clicked on the
        // UI thread.
        rule.runOnUiThread {
            (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(1995, 4, 20); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        }
        waitText("1995-05-20")
        click("保存")
        waitToast("已保存")
        assertEquals(1, done)
        val u = AppState.user!!
        // The blank nickname was not sent; the rest is saved and read back.
        assertEquals(me.nickname, u.nickname)
        assertEquals(listOf("早睡早起", "1", "1995-05-20"), listOf(u.signature, u.sex, u.birthday))
        // The avatar must be non-empty and differ from the registered one, which shows the picked
        // image was uploaded and its new address stored.
        assertTrue(u.avatar.isNotEmpty() && u.avatar != me.avatar)
    }

    @Test fun job57_friendsFansAndFollows() {
        val me = user("13900001302")
        Api.get("User.setAttent", mapOf("touid" to "1"))
        synchronized(Db) { Db.follows += 2 to me.id.toInt() }
        val kind = mutableStateOf("friends")
        // key(kind.value) discards and rebuilds PeopleScreen whenever kind changes, so each list
        // loads afresh instead of keeping the previous list's state.
        show { key(kind.value) { PeopleScreen(kind.value) { opened += it } } }
        waitText("还没有好友")
        kind.value = "fans"
        waitText("失眠的猫")
        // Following back makes the relation mutual, which is why user 2 then also shows under
        // friends.
        click("回关")
        waitToast("已回关，你们是好友了")
        waitText("已回关")
        click("失眠的猫")
        assertEquals(listOf("2"), opened)
        kind.value = "friends"
        waitText("失眠的猫")
        kind.value = "follows"
        waitText("晚风")
        // Newest follow first: 失眠的猫.
        rule.onAllNodesWithText("取消关注")[0].performClick()
        waitToast("已取消关注")
        waitGone("失眠的猫")
        // Only the unfollowed user leaves the list. The earlier follow made through the API stays.
        assertTrue(has("晚风"))
    }

    @Test fun job58_myPostsLongPressDelete() {
        user("13900001303")
        // Creates the post through the API and keeps its returned id, to compare with the route
        // recorded when the post is tapped.
        val id = Api.get("Dynamic.SetDynamic", mapOf("title" to "今晚的月亮很圆", "type" to "0")).getJSONObject(0).str("id")
        show { MyDynamicsScreen { opened += it } }
        waitText("今晚的月亮很圆")
        click("今晚的月亮很圆")
        assertEquals(listOf(id), opened)
        // Opening and cancelling the share sheet must leave the list and the recorded routes
        // unchanged.
        click("分享"); waitText("转发给好友")
        click("取消"); waitGone("转发给好友")
        // The long press opens the menu with the delete item. Afterwards the server list is read
        // directly, to confirm the post is gone there too.
        rule.onNodeWithText("今晚的月亮很圆").performTouchInput { longClick() }
        click("删除")
        waitToast("已删除")
        waitText("还没有发布动态")
        assertTrue(loadDynamicsNow().isEmpty())
        // The long press did not open the post as well.
        assertEquals(listOf(id), opened)
    }
    /**
     * Blocks on the suspend loader, so its result can be asserted outside composition.
     */
    private fun loadDynamicsNow() = runBlocking { loadDynamics() }

    @Test fun job59_addressBookAddEditDelete() {
        user("13900001304")
        show { AddressBook() }
        waitText("还没有收货地址")
        // Saving the empty form must fail. The first address then saved becomes the default, and
        // the second does not, as the single 默认 label confirms.
        click("＋")
        click("保存")
        waitToast("保存失败")
        listOf("姓名" to "张三", "11 位手机号" to "13900001304", "省 市 区" to "浙江省杭州市西湖区", "街道、门牌号" to "文三路 1 号").forEach { (f, v) -> field(f).performTextInput(v) }
        click("保存")
        waitToast("已保存")
        waitText("默认")
        click("＋")
        listOf("姓名" to "李四", "11 位手机号" to "13900001305", "省 市 区" to "上海市", "街道、门牌号" to "南京路 2 号").forEach { (f, v) -> field(f).performTextInput(v) }
        click("保存")
        rule.waitUntil(T) { rule.onAllNodesWithContentDescription("编辑").fetchSemanticsNodes().size == 2 }
        assertEquals(1, rule.onAllNodesWithText("默认").fetchSemanticsNodes().size)
        // Resets the toast so the steps that follow see only messages from the edit and the
        // delete.
        AppState.toast = null
        rule.onAllNodesWithContentDescription("编辑")[1].performClick()
        field("李四").performTextReplacement("李四四")
        click("保存")
        waitGone("编辑地址")
        waitText("李四四")
        // The saved address shows the region and the street joined by one space.
        assertTrue(has("上海市 南京路 2 号"))
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        waitToast("已删除")
        waitGone("张三")
        // The backend keeps only the edited address, so deleting the first row removed the first
        // address.
        assertEquals(listOf("李四四"), Api.get("User.getAddressList").jsonList().map { it.str("name") })
    }

    @Test fun job60_blockListUnblock() {
        val me = user("13900001306")
        // The block is made through blockAuthor before composing, so the list must load it from
        // the server. Unblocking must then drop user 2 from both the local Blocklist and the
        // user's blocks in Db.
        runBlocking { blockAuthor("2", mutableStateOf(false)) {} }
        show { BlockListScreen() }
        waitText("用户 2")
        click("解除")
        waitToast("已解除拉黑")
        waitText("屏蔽名单是空的")
        assertFalse(Blocklist.isBlocked("2"))
        assertFalse(2 in Db.user(me.id.toInt())!!.blocks)
    }

    @Test fun job61_penaltiesAndAppeal() {
        // An existing account that carries a mute penalty. The submit button stays disabled until
        // a reason is typed.
        AppState.user = TestBackend.login("13800000004")
        show { AccountAppealScreen() }
        waitText("禁言")
        assertTrue(has("原因：发布不友善言论"))
        click("申诉")
        rule.onNodeWithText("提交申诉").assertIsNotEnabled()
        // Types 600 characters, 6 × 100. The stored appeal is 500 characters long, so the text is
        // cut to 500 before it is stored.
        field("申诉理由").performTextInput("我只是在讨论".repeat(100))
        click("提交申诉")
        waitToast("申诉已提交，我们会尽快处理")
        waitText("申诉处理中")
        // After a successful submit, the penalty shows as under review and offers no second
        // submit.
        assertFalse(has("提交申诉"))
        assertEquals(500, Db.penalties.values.first { it.uid == 4 }.appeal.length)
    }

    @Test fun job62_penaltyNotice() {
        AppState.user = TestBackend.login("13800000004")
        // refresh loads the current penalty notice into SafetyCenter.notice. The test keeps that
        // notice so the dialog can be shown a second time.
        runBlocking { SafetyCenter.refresh() }
        val item = SafetyCenter.notice!!
        show { SafetyCenter.notice?.let { PunishNoticeDialog(it) { opened += "appeal" } } }
        waitText("你已被禁言")
        click("知道了")
        waitGone("账号处置通知")
        // After the notice is acknowledged, a fresh refresh must find no notice, so acknowledging
        // was sent to the server.
        runBlocking { SafetyCenter.refresh() }
        assertNull(SafetyCenter.notice)
        // Restoring the saved notice reopens the dialog, because show reads SafetyCenter.notice
        // during composition. The appeal button then closes it and calls the appeal callback.
        SafetyCenter.notice = item
        click("去申诉")
        waitGone("账号处置通知")
        assertEquals(listOf("appeal"), opened)
    }
}
