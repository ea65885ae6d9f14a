/*
 * Sells VIP plans: the screen loads the plan list, lets the user pick a plan and a payment method,
 * and hands both to buyVip. buyVip creates the order, runs the chosen payment and then asks the
 * server to confirm, in that order. It returns early with a message at the first step that does
 * not succeed, so confirmation runs only after payment reported success. Every path ends in a
 * string that the screen shows as a toast. A paying flag keeps the button disabled until that
 * string comes back.
 */
package com.nortetix.sleep

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 会员订单确认服务（支付完成后由服务端核实到账再开通） */
private const val CONFIRM_SERVICE = "User.confirmVipOrder"

/** 下单 → 微信/支付宝支付 → 确认订单并刷新会员状态；返回给用户的提示。 */
private suspend fun buyVip(activity: ComponentActivity?, wechat: Boolean, product: String): String {
    // createOrder yields a Result on IO. Its error message, or a generic one, becomes the return
    // value.
    val order = withContext(Dispatchers.IO) { createOrder(wechat, product) }.getOrElse { return it.message ?: "下单失败，请稍后再试" }
    if (wechat) {
        // Only 0 continues to confirmation. -2 and -3 get their own messages, and any other code
        // gets the generic unfinished one.
        when (WechatPay.pay(order)) {
            0 -> {}
            -2 -> return "已取消支付"
            -3 -> return "未检测到微信，请安装微信或改用支付宝"
            else -> return "支付未完成，请稍后再试"
        }
    } else {
        // Without a ComponentActivity the Alipay branch cannot start, so it reports payment
        // unfinished.
        if (activity == null) return "支付未完成，请稍后再试"
        // Only "9000" continues and "6001" maps to the cancelled message. Any other value is
        // unfinished.
        when (withContext(Dispatchers.IO) { payStatus(activity, order) }) {
            "9000" -> {}
            "6001" -> return "已取消支付"
            else -> return "支付未完成，请稍后再试"
        }
    }
    // Confirms the same order through CONFIRM_SERVICE. Success yields the activation message, and
    // failure its error text or a fallback.
    return withContext(Dispatchers.IO) { confirmOrder(CONFIRM_SERVICE, order) }
        .fold({ "会员开通成功" }, { it.message ?: "支付结果确认失败，请稍后在会员页查看" })
}

/** 会员页：当前会员状态、套餐、支付方式与协议。 */
@Composable
fun VipScreen(openWeb: (String) -> Unit) {
    // Null when the context's activity is not a ComponentActivity, which buyVip turns into an
    // unfinished message for Alipay.
    val activity = LocalContext.current.findActivity() as? ComponentActivity
    val scope = rememberCoroutineScope()
    val user = AppState.user
    var products by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // An empty id means no plan is chosen, which keeps the buy button disabled.
    var chosen by remember { mutableStateOf("") }
    var wechat by remember { mutableStateOf(true) }
    var paying by remember { mutableStateOf(false) }
    // Runs once. chosen defaults to the first plan's id only while still blank, and an empty list
    // leaves it blank.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { runCatching { Api.get("User.getVipProducts").jsonList() } }
            .onSuccess { products = it; if (chosen.isBlank()) chosen = it.firstOrNull()?.str("id").orEmpty() }
            .onFailure { AppState.show(it.message ?: "网络不太好，请稍后再试") }
    }
    // A missing user counts as not VIP.
    val vip = user?.isVip == true
    Screen(if (vip) "我的会员" else "开通VIP") {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Jy.brand).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(user?.nickname.orEmpty().ifBlank { "未登录" }, color = Color.White, fontSize = Fs.headline, fontWeight = FontWeight.Bold)
                Text(user?.gradeText ?: "未开通", color = Color.White, fontSize = Fs.subheadline)
                // user is non-null here, because vip is true only when user?.isVip is true.
                if (vip) Text(user!!.expireLine, color = Color.White.copy(alpha = 0.85f), fontSize = Fs.footnote)
            }
            Text(if (vip) "续费套餐" else "选择套餐", color = Jy.text, fontSize = Fs.headline, fontWeight = FontWeight.Bold)
            products.forEach { p ->
                val on = p.str("id") == chosen
                // The border marks the selected plan, and tapping a row selects it by id.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Jy.card)
                        .border(1.dp, if (on) Jy.primary else Color.Transparent, RoundedCornerShape(14.dp))
                        .clickable { chosen = p.str("id") }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(p.str("name"), color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.Bold)
                        Text("${p.num("days")} 天", color = Jy.faint, fontSize = Fs.caption)
                    }
                    Text("¥${p.str("price")}", color = if (on) Jy.accent else Jy.text2, fontSize = Fs.title3, fontWeight = FontWeight.Bold)
                }
            }
            Text("支付方式", color = Jy.text, fontSize = Fs.headline, fontWeight = FontWeight.Bold)
            // Two fixed options set the wechat flag, and the filled dot marks the current one.
            listOf(true to "微信支付", false to "支付宝").forEach { (w, label) ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Jy.card).clickable { wechat = w }.padding(14.dp)) {
                    Text(label, Modifier.weight(1f), color = Jy.text, fontSize = Fs.body)
                    Text(if (wechat == w) "●" else "○", color = if (wechat == w) Jy.primary else Jy.faint, fontSize = Fs.body)
                }
            }
            // Enabled only when no payment is in progress and a plan is chosen.
            PrimaryButton(if (paying) "支付中…" else if (vip) "立即续费" else "立即开通", !paying && chosen.isNotBlank()) {
                paying = true
                // paying resets only after buyVip returns its message.
                scope.launch { AppState.show(buyVip(activity, wechat, chosen)); paying = false }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                Text("开通即表示同意", color = Jy.faint, fontSize = Fs.caption)
                Text("《会员服务协议》", Modifier.clickable { openWeb("service") }, color = Jy.primarySoft, fontSize = Fs.caption)
                Text("《隐私政策》", Modifier.clickable { openWeb("privacy") }, color = Jy.primarySoft, fontSize = Fs.caption)
            }
        }
    }
}
