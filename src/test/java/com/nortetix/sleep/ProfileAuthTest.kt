/*
 * Drives the login screen, the register and ban-appeal sheets, the legal pages, log out and
 * account cancel through Compose UI tests under Robolectric. Each test composes a screen with
 * loginPage or setContent, types into fields found by placeholder, and clicks. It then polls with
 * waitUntil, for up to T ms, for a toast in AppState.toast, for text in the semantics tree, or for
 * the done counter that LoginScreen's success callback raises. Assertions read the shared
 * singletons AppState, Session and Db, so each test sets up the state it relies on before
 * composing. The looper-idling rule is ordered outside the Compose rule, which runs on a
 * StandardTestDispatcher.
 */
package com.nortetix.sleep

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.nortetix.backend.Db
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Jobs 2-8: the login page, register and ban-appeal sheets, legal pages, log out and account cancel, on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ProfileAuthTest {
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * Counts calls of the success callback given to LoginScreen in loginPage. Tests wait for it to
     * reach 1, and check that it did not rise again on a refused attempt.
     */
    private var done = 0
    /**
     * Timeout in milliseconds shared by every wait in this class: 30 seconds.
     */
    private val T = 30_000L

    private fun waitText(t: String) = rule.waitUntil(T) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Compares exactly, so a toast that differs by one character keeps the wait going until the
     * timeout fails the test.
     */
    private fun waitToast(t: String) = rule.waitUntil(T) { AppState.toast == t }
    /** The last text field with this placeholder (a sheet's field lies over the page's). */
    private fun field(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onLast()
    /**
     * Finds the field by its whole current text rather than its placeholder, so old must equal the
     * field's content exactly.
     */
    private fun retype(old: String, new: String) = rule.onNode(hasSetTextAction() and hasText(old)).performTextReplacement(new)
    /** The agreement circle: the one clickable without text (the sheet's is the last). */
    private fun agree() = rule.onAllNodes(hasClickAction() and !hasText("", substring = true)).onLast().performClick()
    /**
     * Resets the backend, the stored session and the signed-in user before composing, so no login
     * carries over from an earlier test. web is read inside the content lambda, so a state read
     * there swaps between LoginScreen and WebScreen whenever that state changes.
     */
    private fun loginPage(web: () -> String? = { null }) {
        TestBackend.init(); Session.clear(); AppState.user = null
        rule.setContent {
            CompositionLocalProvider(LocalNav provides rememberNavController()) { web()?.let { WebScreen(it) } ?: LoginScreen({ done++ }) }
        }
    }
    /**
     * Walks the view tree depth first and returns the last URL Robolectric recorded for the first
     * WebView found. It returns null when the tree holds no WebView.
     */
    private fun webUrl(v: View): String? = if (v is WebView) shadowOf(v).lastLoadedUrl
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webUrl(g.getChildAt(it)) } }

    /**
     * Login stays disabled until the agreement circle is ticked. The first number is refused with
     * a toast. Replacing only the phone then succeeds, because the password field keeps its text.
     */
    @Test fun passwordLogin() {
        loginPage()
        field("手机号").performTextInput("13800000009")
        field("密码").performTextInput("123456")
        rule.onNodeWithText("登录").assertIsNotEnabled()
        agree()
        rule.onNodeWithText("登录").performClick()
        waitToast("账号或密码错误")
        retype("13800000009", "13800000001")
        rule.onNodeWithText("登录").performClick()
        rule.waitUntil(T) { done == 1 }
        assertEquals("1", AppState.user?.id)
        assertTrue(Session.isLoggedIn())
        // A banned account's refusal opens the ban appeal.
        retype("13800000001", "13800000005")
        rule.onNodeWithText("登录").performClick()
        waitText("封号申诉")
        // The ban reason with its duration lands in AppState.toast as well as opening the appeal
        // sheet.
        assertEquals("账号已被封禁（永久）：发布违规广告", AppState.toast)
    }

    @Test fun oneTapLogin() {
        loginPage()
        // The one-tap login reads the phone number from this system property. The empty value set
        // further down takes the no-number branch, shown by its toast.
        System.setProperty("onekey.mobile", "13900001201")
        rule.onNodeWithText("本机号码一键登录").performClick()
        rule.waitUntil(T) { done == 1 }
        assertEquals("13900001201", AppState.user?.mobile)
        System.setProperty("onekey.mobile", "")
        rule.onNodeWithText("本机号码一键登录").performClick()
        waitToast("未检测到本机号码，请用密码登录")
        // Cleared so the property does not leak into later tests in the same JVM.
        System.clearProperty("onekey.mobile")
        // The failed second attempt must not call the success callback again.
        assertEquals(1, done)
    }

    /**
     * The invite code typed is a user id: after registering, user 2's invitees must hold the new
     * user's id. The missing sheet title shows the sheet closed.
     */
    @Test fun registerWithInviteCode() {
        loginPage()
        rule.onNodeWithText("没有账号？注册一个").performClick()
        field("手机号").performTextInput("13900001202")
        rule.onNodeWithText("获取验证码").performClick()
        // The verification code is filled in by the app, so the test never types one.
        waitToast("验证码已自动填写")
        field("设置密码").performTextInput("123456")
        field("邀请码").performTextInput("2")
        agree()
        rule.onNodeWithText("注册并登录").performClick()
        rule.waitUntil(T) { done == 1 }
        assertEquals("13900001202", AppState.user?.mobile)
        assertTrue(Db.user(2)!!.invitees.contains(AppState.user!!.id.toInt()))
        assertTrue(rule.onAllNodesWithText("注册近屿").fetchSemanticsNodes().isEmpty())
    }

    @Test fun registerRefusesBadOrKnownPhone() {
        loginPage()
        rule.onNodeWithText("没有账号？注册一个").performClick()
        // A ten-digit number fails the 11-digit format check.
        field("手机号").performTextInput("2380000000")
        rule.onNodeWithText("获取验证码").performClick()
        waitToast("请输入正确的 11 位手机号")
        // Code 1004: the sheet closes and the login page gets the phone.
        retype("2380000000", "13800000002")
        rule.onNodeWithText("获取验证码").performClick()
        waitToast("该手机号已注册，请直接登录（可用本机号码一键登录）")
        rule.waitUntil(T) { rule.onAllNodesWithText("注册近屿").fetchSemanticsNodes().isEmpty() }
        // The carried-over phone is found as the text of the login page's phone field.
        rule.onNodeWithText("13800000002").assertExists()
    }

    @Test fun legalPages() {
        val web = mutableStateOf<String?>(null)
        // web is a state, so setting its value later recomposes the content into WebScreen without
        // a new setContent.
        loginPage { web.value }
        rule.onNodeWithText("《服务协议》").performClick()
        waitText("服务协议")
        // The agreement link opens in a dialog, so its WebView is searched under the dialog's
        // window rather than the activity's.
        assertEquals("https://www.docs.example/portal/page/index?id=4", webUrl(ShadowDialog.getLatestDialog().window!!.decorView))
        web.value = "privacy"
        waitText("隐私政策")
        // Once web holds the privacy page name, WebScreen is composed in the activity itself, and
        // its WebView is found there.
        assertEquals("https://www.docs.example/portal/page/index?id=3", webUrl(rule.activity.window.decorView))
    }

    /**
     * Submitting without a phone is refused first. Querying the phone then loads the penalty
     * reason, after which the same submit succeeds and the sheet closes.
     */
    @Test fun banAppealLoggedOut() {
        loginPage()
        rule.onNodeWithText("账号被封禁？去申诉").performClick()
        field("申诉理由").performTextInput("我没有发过广告")
        rule.onNodeWithText("提交申诉").performClick()
        waitToast("请填写手机号")
        field("被封禁的手机号").performTextInput("13800000005")
        rule.onNodeWithText("查询").performClick()
        waitText("原因：发布违规广告")
        rule.onNodeWithText("提交申诉").performClick()
        waitToast("申诉已提交，我们会尽快处理")
        rule.waitUntil(T) { rule.onAllNodesWithText("封号申诉").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Runs without composing anything. The session comes from a backend login handed to
     * AppState.onLogin after Im.setup, and Im must report ready before logout is called.
     */
    @Test fun logOut() = runBlocking {
        val u = TestBackend.login("13800000003")
        Im.setup(Session.app)
        AppState.onLogin(u, JSONObject(Session.userJson()))
        assertTrue(Im.ready)
        logout()
        assertEquals("已退出登录", AppState.toast)
        assertNull(AppState.user)
        assertFalse(Session.isLoggedIn() || Im.ready)
        // The server dropped the token too.
        Session.uid = u.id; Session.token = u.token
        // Putting back the old uid and token makes the request use them. It must throw, which
        // shows the token no longer works on the server.
        assertThrows(ApiException::class.java) { Api.get("User.getBaseInfo") }
        // Clears the credentials that were restored only for this check.
        Session.clear()
    }

    /**
     * cancelAccount runs before the dialog is composed, so the dialog must learn of the pending
     * cancel from the server. Revoking clears it, and confirming in the dialog then files a new
     * cancel.
     */
    @Test fun cancelAccountThenRevoke() {
        AppState.user = TestBackend.register("13900001203")
        val confirm = mutableStateOf(false); val pending = mutableStateOf(false)
        runBlocking { cancelAccount(mutableStateOf(false)) }
        rule.setContent { CancelAccountDialog(confirm, pending) }
        // The pending cancel is read back from Login.getCancelCondition.
        rule.waitUntil(T) { pending.value }
        runBlocking { revokeDestroy(pending) }
        assertEquals("已撤回注销", AppState.toast)
        assertFalse(pending.value)
        confirm.value = true
        waitText("7 天内可在菜单中撤回")
        rule.onNodeWithText("注销").performClick()
        waitToast("已申请注销，7 天后生效，期间可撤回")
        // A successful request flips both states: pending is set and the confirm dialog is closed.
        assertTrue(pending.value && !confirm.value)
    }
}
