/*
 * Shows the sign-in screen, the registration sheet and the policy pages, and holds the two network
 * calls that finish a login. LoginScreen keeps the form state in remembered variables and starts
 * passwordLoginFlow or oneKeyLoginFlow in its coroutine scope. Each flow gets onDone, a callback
 * that opens the ban-appeal sheet, and a setter that clears the screen's busy flag. The sheets are
 * chosen by state flags and drawn after the main column. login and oneKeyLogin take the first
 * object of the reply, throw ApiException if there is none, and otherwise pass it to
 * AppState.onLogin. Policy pages are picked by a key string that both PolicySheet and WebScreen
 * map to a title and a WebView URL.
 */
package com.nortetix.sleep

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 账号密码登录，成功后写入登录态。 */
internal fun login(account: String, password: String) {
    // The reply is read as an array and only its first object is used. A missing or non-object
    // first element becomes ApiException, so callers must catch it. The country code is always
    // sent as 86. POST keeps the password in the form body, out of the URL.
    val d = Api.post(
        "Login.userLogin",
        mapOf(
            "user_login" to account,
            "user_pass" to password,
            "source" to "android",
            "country_code" to "86"
        )
    ).optJSONObject(0) ?: throw ApiException("登录失败")
    // This line runs only after the reply has a first object, so a failed request or an empty
    // reply throws before any login state is written.
    AppState.onLogin(AppUser.from(d), d)
}

/** 一键登录：POST oneKeyLogin，返回格式同 userLogin。 */
internal fun oneKeyLogin(token: String) {
    // This uses POST, as userLogin does, and expects the same array-of-one-object reply.
    val d = Api.post(
        "Login.oneKeyLogin",
        mapOf("access_token" to token, "source" to "android")
    ).optJSONObject(0) ?: throw ApiException("登录失败，请重试")
    // This ends the same way as login, so both routes leave the same state after success.
    AppState.onLogin(AppUser.from(d), d)
}

/**
 * onDone goes to both login flows and to the registration sheet's success path, so every
 * successful route leaves this screen through the same callback.
 */
@Composable
fun LoginScreen(onDone: () -> Unit, onPhone: (String) -> Unit = {}) {
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    // This is set true just before passwordLoginFlow starts and is cleared only through the setter
    // that flow receives. While true, it also disables the one-key button.
    var loggingIn by remember { mutableStateOf(false) }
    var showRegister by remember { mutableStateOf(false) }
    // null means no policy sheet is shown. A key such as "service" or "privacy" opens PolicySheet,
    // and closing the sheet sets it back to null.
    var policyWhich by remember { mutableStateOf<String?>(null) }
    // This can be set from three places: either login flow's ban callback, or the appeal link at
    // the bottom of the screen.
    var showBanAppeal by remember { mutableStateOf(false) }   // 账号被封申诉弹窗
    var oneKeyLoading by remember { mutableStateOf(false) }   // 一键登录拉取中
    val scope = rememberCoroutineScope()                      // 协程作用域
    // 一键登录需 Activity 宿主
    val activity = LocalContext.current.findActivity()
    // 注册 / 申诉文字的点按源
    val registerTap = remember { MutableInteractionSource() }
    // Both links use clickable with a null indication, so a tap shows no ripple.
    val banTap = remember { MutableInteractionSource() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        Column(Modifier.padding(bottom = 8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(84.dp).clip(CircleShape).background(Jy.brand), contentAlignment = Alignment.Center) {
                Icon(moonStars, null, Modifier.size(44.dp), tint = Color.White)
            }
            Text("近屿", color = Jy.text, fontSize = Fs.largeTitle, fontWeight = FontWeight.Bold)
            Text("好好睡一觉 · 晚安", color = Jy.text2, fontSize = Fs.subheadline)
        }

        // 本机号码一键登录 + 分割线
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // activity is null when the context does not resolve to an Activity. In that case this
            // button stays disabled.
            PrimaryButton(
                if (oneKeyLoading) "正在获取本机号码…" else "本机号码一键登录",
                enabled = activity != null && !oneKeyLoading && !loggingIn,
                onClick = {
                    if (activity != null) {
                        // The flag is set before launch, so the next recomposition shows the
                        // loading label and disables both this button and nothing else. The flow
                        // clears it through the trailing setter.
                        oneKeyLoading = true
                        // The trailing lambda is the setter for oneKeyLoading. The third argument
                        // opens the ban-appeal sheet.
                        scope.launch { oneKeyLoginFlow(activity, onDone, { showBanAppeal = true }) { oneKeyLoading = it } }
                    }
                }
            )
            // The two hairlines each take weight 1f, so they split the leftover width equally
            // around the label.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).height(0.5.dp).background(Jy.faint.copy(alpha = 0.4f)))
                Text("或用密码登录", color = Jy.faint, fontSize = Fs.caption)
                Box(Modifier.weight(1f).height(0.5.dp).background(Jy.faint.copy(alpha = 0.4f)))
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            // The only check on this value is the non-empty test on the login button. The number
            // keyboard does not limit length or format.
            IconField(Icons.Filled.Phone, "手机号", account, { account = it }, KeyboardType.Number)
            IconField(Icons.Filled.Lock, "密码", password, { password = it }, KeyboardType.Password, secure = true)
        }

        // With password "12345" (5 characters), the button stays disabled. With "123456" and the
        // agree box ticked, it is enabled, provided account is not empty and no login is in
        // progress.
        PrimaryButton(
            if (loggingIn) "登录中…" else "登录",
            // 账号非空 && 密码长度>=6 && 已同意
            enabled = account.isNotEmpty() && password.length >= 6 && agreed && !loggingIn,
            onClick = {
                loggingIn = true
                scope.launch { passwordLoginFlow(account, password, onDone, { showBanAppeal = true }) { loggingIn = it } }
            }
        )

        // 法律协议复选
        AgreeRow(checked = agreed, onCheckedChange = { agreed = it }, onOpenPolicy = { policyWhich = it })
        Text("没有账号？注册一个", color = Jy.text2, fontSize = Fs.subheadline,
            modifier = Modifier.clickable(registerTap, null) { showRegister = true })
        // 账号被封申诉入口
        Text("账号被封禁？去申诉", color = Jy.faint, fontSize = Fs.caption,
            modifier = Modifier.clickable(banTap, null) { showBanAppeal = true })
    }
    // These sheets are drawn after the Column, so they appear above it. Each is removed when its
    // flag is cleared.
    if (showBanAppeal) {
        // The account typed so far is passed in as is; it may be empty.
        BanAppealSheet(account = account, onClose = { showBanAppeal = false })
    }
    if (showRegister) {
        // Dismissing the sheet only hides it. The registration state inside RegisterSheet is
        // remembered per composition, so reopening the sheet starts from empty fields.
        PageSheet(onDismiss = { showRegister = false }) {
            // onDone：注册并登录后关闭进入主页；onRegistered：手机号已注册 → 关闭、回填手机号并提示
            RegisterSheet(
                onDone = { showRegister = false; onDone() },
                onRegistered = { m -> showRegister = false; account = m; AppState.show("该手机号已注册，请直接登录（可用本机号码一键登录）") }
            )
        }
    }
    // Login and register each keep their own policyWhich, so a policy opened from the register
    // sheet does not touch this one.
    policyWhich?.let { w -> PolicySheet(which = w, onDismiss = { policyWhich = null }) }
}

/** 注册：手机号 / 验证码 / 设密码 / 邀请码（选填）/ 同意条款 + 注册并登录。
 *  手机号已注册 → onRegistered(手机号)；注册并登录后 → onDone。 */
@Composable
private fun RegisterSheet(onDone: () -> Unit, onRegistered: (String) -> Unit) {
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }      // 发码中
    // This is set to 60 after a successful send. The LaunchedEffect keyed on it waits one second
    // and subtracts one, and each change restarts it. So 60 reaches 0 in about a minute, and the
    // label reads "60s", "59s" and so on.
    var countdown by remember { mutableIntStateOf(0) }     // 发码后倒计时
    var policyWhich by remember { mutableStateOf<String?>(null) }   // 条款在 sheet 中打开，不退出本页
    val scope = rememberCoroutineScope()

    // 倒计时：countdown 变化即重启，归零自动停。
    LaunchedEffect(countdown) { if (countdown > 0) { delay(1000); countdown -= 1 } }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start
    ) {
        Text("注册近屿", Modifier.align(Alignment.CenterHorizontally).padding(top = 30.dp),
            color = Jy.text, fontSize = Fs.title2, fontWeight = FontWeight.Bold)
        BoxField("手机号", phone, { phone = it }, KeyboardType.Number)
        // 验证码 + 发送
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) {
                BoxField("验证码", code, { code = it }, KeyboardType.Number)
            }
            // Sending is allowed only when the countdown is at 0, the phone field is not empty and
            // no send is running.
            val canSend = countdown == 0 && phone.isNotEmpty() && !sending
            Text(if (sending) "发送中…" else if (countdown > 0) "${countdown}s" else "获取验证码",
                color = if (canSend) Jy.primarySoft else Jy.faint, fontSize = Fs.subheadline,
                modifier = Modifier.clickable(enabled = canSend) {
                    // The value is trimmed before the check, so " 1" followed by ten digits and a
                    // trailing space passes. The trimmed value is what gets sent.
                    val pnr = phone.trim()
                    // This check requires exactly 11 digits starting with 1. Letters, a "+86"
                    // prefix or 10 digits fail and only show a toast.
                    if (!pnr.matches(Regex("^1\\d{10}$"))) {       // 11 位手机号
                        AppState.show("请输入正确的 11 位手机号"); return@clickable
                    }
                    sending = true
                    // The success callback puts its value into the code field and starts the
                    // 60-second countdown. sending is reset once sendCodeFlow returns, whether or
                    // not that callback ran.
                    scope.launch { sendCodeFlow(pnr, onRegistered) { code = it; countdown = 60 }.also { sending = false } }
                })
        }
        BoxField("设置密码（≥6位）", pw, { pw = it }, KeyboardType.Password, secure = true)
        // The invite code is optional; it is not part of the button's enable rule.
        BoxField("邀请码（选填，填好友的近屿号，好友+1次预约机会）", invite, { invite = it }, KeyboardType.Number)
        // 复用 AgreeRow：点 ○/● 切换，点《服务协议》/《隐私政策》在 sheet 中阅读（policyWhich 切换）
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            AgreeRow(checked = agreed, onCheckedChange = { agreed = it }, onOpenPolicy = { policyWhich = it })
        }
        // The same 6-character minimum applies here as on the login screen. The phone format is
        // checked only when sending a code, not here.
        PrimaryButton(
            if (submitting) "提交中…" else "注册并登录",
            // 手机号+验证码+密码>=6+同意
            enabled = phone.isNotEmpty() && code.isNotEmpty() && pw.length >= 6 && agreed && !submitting,
            onClick = {
                submitting = true
                scope.launch { registerFlow(phone, pw, code, invite, onDone) { submitting = it } }
            }
        )
    }
    // 条款 sheet
    policyWhich?.let { w -> PolicySheet(which = w, onDismiss = { policyWhich = null }) }
}

/** 法律条款复选行：点圆圈切换同意（onCheckedChange）；
 *  点《服务协议》/《隐私政策》→ onOpenPolicy(which) 打开条款（不改变同意状态）。 */
@Composable
private fun AgreeRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, onOpenPolicy: (String) -> Unit) {
    // 圆圈与条款文字共用的点按源
    val tap = remember { MutableInteractionSource() }
    // One interaction source is shared by the circle and both policy links. All three use a null
    // indication, so none shows a ripple.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A tap sends the opposite of the current checked value. The parent stores it, and that
        // stored value drives the icon and its tint on the next recomposition.
        Icon(
            if (checked) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null, Modifier.size(22.dp)
                .clickable(tap, null) { onCheckedChange(!checked) },
            tint = if (checked) Jy.primarySoft else Jy.faint
        )
        Row(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text("我已阅读并同意", color = Jy.faint, fontSize = Fs.caption)
            // The policy links only report a key to the parent. They never change checked, so
            // reading a policy does not count as agreeing.
            Text("《服务协议》", color = Jy.primarySoft, fontSize = Fs.caption,
                modifier = Modifier.clickable(tap, null) { onOpenPolicy("service") })
            Text("与", color = Jy.faint, fontSize = Fs.caption)
            Text("《隐私政策》", color = Jy.primarySoft, fontSize = Fs.caption,
                modifier = Modifier.clickable(tap, null) { onOpenPolicy("privacy") })
        }
    }
}

@Composable
private fun IconField(icon: ImageVector, label: String, value: String, onChange: (String) -> Unit, kb: KeyboardType, secure: Boolean = false) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Jy.card).padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The fixed 22dp box keeps every field's text starting at the same x-position, even when
        // the icons differ in width.
        Box(Modifier.width(22.dp), contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(19.dp), tint = Jy.faint) }
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text field all the row width left after the icon and spacer.
        PlainField(value, onChange, label, Modifier.weight(1f), keyboardType = kb, secure = secure)
    }
}

@Composable
private fun BoxField(label: String, value: String, onChange: (String) -> Unit, kb: KeyboardType = KeyboardType.Text, secure: Boolean = false) {
    // Unlike IconField, the card background and padding are applied to the field's own modifier,
    // not to a surrounding Row.
    PlainField(value, onChange, label, Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Jy.card).padding(14.dp), keyboardType = kb, secure = secure)
}

/** 协议 sheet：标题栏 + WebView 内嵌文档。 */
@Composable
private fun PolicySheet(which: String, onDismiss: () -> Unit) {
    PageSheet(onDismiss) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            NavBar(policyTitle(which), null, {})
            BarHairline()
            // weight(1f) gives the WebView all the height left under the bar and the hairline.
            PolicyWeb(which, Modifier.fillMaxWidth().weight(1f))
        }
    }
}

@Composable
private fun PolicyWeb(which: String, modifier: Modifier) {
    // The factory runs once, when the view is first created, so the URL is loaded there. A later
    // change of `which` does not reload the page, because no update block is given. Setting a
    // WebViewClient keeps link navigation inside this WebView. JavaScript is enabled, and the
    // background matches Jy.bgTop.
    AndroidView(factory = { ctx ->
        WebView(ctx).apply { webViewClient = WebViewClient(); settings.javaScriptEnabled = true; setBackgroundColor(Jy.bgTop.toArgb()); loadUrl(policyUrl(which)) }
    }, modifier = modifier)
}

/**
 * This uses the same four keys as policyUrl. Any other key, including a misspelled one, gets the
 * fallback title here and the fallback page there.
 */
private fun policyTitle(p: String) = when (p) { "community" -> "社区公约"; "privacy" -> "隐私政策"; "contact" -> "联系我们"; "service" -> "服务协议"; else -> "使用条款" }

/** 条款对应的网页地址。 */
private fun policyUrl(p: String): String = when (p) {
    "community" -> "https://www.docs.example/portal/page/index?id=2"   // 社区公约
    "privacy" -> "https://www.docs.example/portal/page/index?id=3"
    "contact" -> "https://www.docs.example/portal/page/index?id=5"
    "service" -> "https://www.docs.example/portal/page/index?id=4"
    else -> "https://www.apple.com/legal/internet-services/itunes/dev/stdeula/"
}

/** 协议网页全屏页。 */
@Composable
fun WebScreen(which: String) {
    // The page is padded at the bottom by LocalTabInset.current, and the same key picks both the
    // screen title and the URL.
    Screen(policyTitle(which)) { PolicyWeb(which, Modifier.fillMaxSize().padding(bottom = LocalTabInset.current)) }
}
