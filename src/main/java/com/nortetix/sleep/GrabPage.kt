/*
 * Renders the member participation page. Section info is loaded once into a JSONObject state, a
 * spinner shows until it arrives, and then a lazy list is built from its keys: a boost card,
 * products and tasks. Page-level states drive the overlays: sheetPid opens the product detail
 * sheet, packet holds the data and GrabBoost for the red-packet dialog after a reservation, and
 * inviteFor opens the invite sheet. Taps launch coroutines in the page scope and hand the shared
 * MutableStates to helper functions, while busy and adBusy disable buttons during a pending call.
 * The private composables below only draw their part and report taps through callbacks.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 可粘贴邀请文案的应用：名称 → 包名 */
private val shareApps = listOf("微信" to "com.tencent.mm", "QQ" to "com.tencent.mobileqq", "小红书" to "com.xingin.xhs")

/**
 * 会员参与区：预约机会与胜率、商品预约（预约成功弹红包）、看广告加胜率、邀请好友、做任务领机会。
 * pid 非空时先打开该商品的详情弹层。
 */
@Composable
fun GrabPage(openWins: () -> Unit, pid: String = "") {
    // The Context is passed to the ad and copy helpers, which are called outside composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means not loaded yet, and the page shows a spinner until a helper sets it.
    val info = remember { mutableStateOf<JSONObject?>(null) }
    // While non-null, GrabRedPacket is shown with this data and boost. Closing the dialog sets it
    // back to null.
    val packet = remember { mutableStateOf<Pair<JSONObject, GrabBoost>?>(null) }
    // Reservation error text shown above the product list. It is cleared at the start of every
    // reservation attempt.
    val failMsg = remember { mutableStateOf("") }
    // One flag for all product rows, so a single pending reservation disables every row's reserve
    // pill.
    val busy = remember { mutableStateOf(false) }
    val adBusy = remember { mutableStateOf(false) }
    // rememberSaveable keeps the open detail sheet across configuration changes. Starting from pid
    // means a non-blank pid opens that product's sheet on first show; a blank value means no
    // sheet.
    var sheetPid by rememberSaveable { mutableStateOf(pid) }
    var inviteFor by remember { mutableStateOf<String?>(null) }   // 邀请弹层的商品名（"" = 不带商品）
    // Keyed on Unit, so the load runs once each time the page enters composition.
    LaunchedEffect(Unit) { loadGrabSectionInfo(info) }

    Screen("会员参与区", trailing = { BarButton("领取记录", onClick = openWins) }) {
        val o = info.value
        if (o == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { IosSpinner() }
        else {
            // optJSONObject returns null when "boost" is missing, so GrabBoost can be built from a
            // null object.
            val boost = GrabBoost(o.optJSONObject("boost"))
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item {
                    // adBusy is set before the coroutine starts, so the ad pill disables at once.
                    // grabBoostAd receives a callback that launches refreshGrabInfo(info) in this
                    // same scope.
                    GrabBoostCard(o.num("chances"), boost, adBusy.value, onAd = {
                        adBusy.value = true
                        scope.launch { grabBoostAd(context, { scope.launch { refreshGrabInfo(info) } }, adBusy) }
                    }, onInvite = { inviteFor = "" })
                }
                // This error row sits between the boost card and the product title, and appears
                // only when failMsg has visible text.
                if (failMsg.value.isNotBlank()) item { Text(failMsg.value, color = iosRed, fontSize = Fs.footnote) }
                item { GrabTitle("本期好礼") }
                // A missing "products" array gives an empty list, so only the section title shows.
                items(o.optJSONArray("products")?.jsonList() ?: emptyList()) { p ->
                    GrabProductRow(p, !busy.value, onOpen = { sheetPid = p.str("id") }) {
                        // Both flags are set before launching, so every pill disables and any old
                        // error disappears in the same frame.
                        busy.value = true; failMsg.value = ""
                        scope.launch { reserveGrabAndRefresh(p, boost, scope, packet, info, failMsg, busy) }
                    }
                }
                // When "tasks" is missing or empty, neither the task title nor any task rows are
                // added.
                val tasks = o.optJSONArray("tasks")?.jsonList() ?: emptyList()
                if (tasks.isNotEmpty()) item { GrabTitle("做任务领机会") }
                // Each step tap launches its own coroutine, so steps of different tasks can run at
                // the same time.
                items(tasks) { t ->
                    GrabTaskRow(t) { step ->
                        scope.launch {
                            // doTaskStep runs on IO and its Result is handled on the caller's
                            // dispatcher. When the returned object is null, the reward in the
                            // toast falls back to 0.
                            withContext(Dispatchers.IO) { doTaskStep(t, step) }
                                .onSuccess { AppState.show("任务完成，预约机会 +${it?.num("reward") ?: 0}"); reloadGrabInfo(info) }
                                .onFailure { AppState.show(it.message ?: "网络不太好，请稍后再试") }
                        }
                    }
                }
            }
        }
    }

    // Composed only while sheetPid is non-blank. On a successful reservation, sheetPid is cleared
    // first so the detail sheet closes, and then grabSectionReserved sets packet so the red packet
    // opens.
    if (sheetPid.isNotBlank()) GrabProductSheet(sheetPid, onClose = { sheetPid = "" }) { d, b ->
        sheetPid = ""
        // This sets packet, preferring the boost inside d when present, and launches a reload of
        // info in the page scope.
        grabSectionReserved(scope, packet, info, d, b)
    }
    // Closing clears packet and refreshes info. The invite action sets inviteFor to the product
    // title without clearing packet, so the invite sheet opens over the still-composed red packet.
    packet.value?.let { (d, b) ->
        GrabRedPacket(d, b, onClose = { packet.value = null; scope.launch { refreshGrabInfo(info) } }) { inviteFor = d.str("title") }
    }
    // An empty string opens the sheet without a product, as from the boost card. The sheet's close
    // callback sets inviteFor back to null.
    inviteFor?.let { GrabInviteSheet(it, info) { inviteFor = null } }
}

/**
 * Section heading used for the "本期好礼" and "做任务领机会" titles.
 */
@Composable
private fun GrabTitle(text: String) = Text(text, color = Jy.text, fontSize = Fs.headline, fontWeight = FontWeight.Bold)

/** 小胶囊按钮 */
@Composable
private fun GrabPill(text: String, enabled: Boolean, onClick: () -> Unit) = Text(
    text, Modifier.alpha(if (enabled) 1f else 0.45f).clip(CircleShape).background(if (enabled) Jy.primary else Jy.cardSoft)
        .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    color = Color.White, fontSize = Fs.caption, fontWeight = FontWeight.Bold,
)

/**
 * Shows the total rate against its cap, the chance count and the invite count. The ad pill is
 * enabled only when no ad is pending, adLeft is above 0 and total is below cap; for example, total
 * 30 with cap 30 disables it even when ads remain.
 */
@Composable
private fun GrabBoostCard(chances: Int, boost: GrabBoost, adBusy: Boolean, onAd: () -> Unit, onInvite: () -> Unit) {
    // The step text from boost.cfg, with "5" as the second argument, appears only in the pill
    // label and is not used in any calculation here.
    val step = boost.cfg("ad", "5")
    Column(Modifier.fillMaxWidth().glassCard(16.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${boost.total}%", color = Jy.accent, fontSize = Fs.title, fontWeight = FontWeight.Bold)
            Text("当前胜率 · 上限 ${boost.cap}%", Modifier.padding(bottom = 5.dp), color = Jy.text2, fontSize = Fs.footnote)
        }
        Text("预约机会 $chances 次 · 已邀请 ${boost.invites} 位好友", color = Jy.text2, fontSize = Fs.footnote)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GrabPill("看广告 +$step%（剩 ${boost.adLeft} 次）", !adBusy && boost.adLeft > 0 && boost.total < boost.cap, onAd)
            GrabPill("邀请好友", true, onInvite)
        }
    }
}

/**
 * status "1" marks a product already drawn and reserved "1" one the user has reserved. Either one
 * disables the pill.
 */
@Composable
private fun GrabProductRow(p: JSONObject, enabled: Boolean, onOpen: () -> Unit, onReserve: () -> Unit) {
    val drawn = p.str("status") == "1"
    val reserved = p.str("reserved") == "1"
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Jy.card).clickable(onClick = onOpen).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        RemoteImage(p.str("cover"), Modifier.size(64.dp), 10.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(p.str("title"), color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.Bold)
            Text("价值 ¥${p.str("price")}", color = Jy.text2, fontSize = Fs.caption)
            Text("开奖 ${p.str("draw_time")} · ${p.num("reserve_count")} 人预约", color = Jy.faint, fontSize = Fs.caption2)
        }
        // Drawn wins over reserved: a product with both flags shows "已开奖". The enabled parameter
        // (the page-wide busy flag) disables the pill too.
        GrabPill(if (drawn) "已开奖" else if (reserved) "已预约" else "预约", enabled && !drawn && !reserved, onReserve)
    }
}

/**
 * Renders a task's title and one row per entry in its "steps" array. A missing array shows only
 * the title.
 */
@Composable
private fun GrabTaskRow(task: JSONObject, onStep: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Jy.card).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(task.str("title"), color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.Bold)
        (task.optJSONArray("steps")?.jsonList() ?: emptyList()).forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A step with a blank name shows its type string instead.
                Text("${s.str("name").ifBlank { s.str("type") }} · 机会 +${s.num("reward")}", Modifier.weight(1f),
                    color = Jy.text2, fontSize = Fs.footnote)
                // A step with done "1" shows "已完成" and its pill cannot be tapped. Otherwise the
                // step's type string is passed to onStep.
                val done = s.str("done") == "1"
                GrabPill(if (done) "已完成" else "去完成", !done) { onStep(s.str("type")) }
            }
        }
    }
}

/** 商品详情弹层：预约成功后交给 onReserved（弹红包） */
@Composable
private fun GrabProductSheet(productId: String, onClose: () -> Unit, onReserved: (JSONObject, GrabBoost) -> Unit) {
    // This scope belongs to the sheet, so it is cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val product = remember { mutableStateOf<JSONObject?>(null) }
    val failMsg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Keyed on productId, so a different id loads again. loadGrabProduct closes the sheet when the
    // product is missing, or when the load fails before anything was loaded.
    LaunchedEffect(productId) { loadGrabProduct(productId, product, onClose) }
    PageSheet(onClose) {
        Column(Modifier.fillMaxSize()) {
            NavBar("商品详情", trailing = { GrabProductSheetCloseButton(onClose) })
            BarHairline()
            val p = product.value
            if (p == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { IosSpinner() }
            else {
                val boost = GrabBoost(p.optJSONObject("boost"))
                // Reserving is possible only when the product is neither drawn ("status" "1") nor
                // reserved ("reserved" "1").
                val open = p.str("status") != "1" && p.str("reserved") != "1"
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    RemoteImage(p.str("cover"), Modifier.fillMaxWidth().aspectRatio(1.4f), 16.dp)
                    Text(p.str("title"), color = Jy.text, fontSize = Fs.title3, fontWeight = FontWeight.Bold)
                    Text("价值 ¥${p.str("price")} · 开奖 ${p.str("draw_time")}", color = Jy.text2, fontSize = Fs.footnote)
                    Text("已有 ${p.num("reserve_count")} 人预约 · 我的胜率 ${boost.total}%", color = Jy.text2, fontSize = Fs.footnote)
                    if (failMsg.value.isNotBlank()) Text(failMsg.value, color = iosRed, fontSize = Fs.footnote)
                    // Label precedence matches the list row: drawn, then reserved, then "立即预约".
                    // The button is enabled only when open and not busy.
                    PrimaryButton(if (p.str("status") == "1") "已开奖" else if (!open) "已预约" else "立即预约", open && !busy.value) {
                        busy.value = true; failMsg.value = ""
                        // reserveGrabProduct receives the success callback, the product state,
                        // onClose and both flags, so it can report a failure in failMsg and clear
                        // busy.
                        scope.launch { reserveGrabProduct(productId, onReserved, product, onClose, failMsg, busy) }
                    }
                }
            }
        }
    }
}

/** 预约成功红包：胜率构成、看广告加胜率、邀请阶梯 */
@Composable
private fun GrabRedPacket(data: JSONObject, boost: GrabBoost, onClose: () -> Unit, onInvite: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are local copies of the rate and the remaining ads that the ad button passes to
    // grabRedPacketAdReward. Keying on data resets them from boost whenever a new packet is shown.
    val curRate = remember(data) { mutableStateOf(boost.total) }
    val adLeft = remember(data) { mutableStateOf(boost.adLeft) }
    val adBusy = remember { mutableStateOf(false) }
    Dialog(onClose) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Color(0xFFC8443A)).padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("预约成功", color = Color.White, fontSize = Fs.title3, fontWeight = FontWeight.Bold)
            Text(data.str("title"), color = Color.White, fontSize = Fs.subheadline)
            // Shows curRate rather than boost.total, so a reward earned inside this dialog appears
            // without rebuilding boost.
            Text("${curRate.value}%", color = Color(0xFFFFE08A), fontSize = Fs.largeTitle, fontWeight = FontWeight.Bold)
            Text("当前胜率（上限 ${boost.cap}%）", color = Color.White, fontSize = Fs.footnote)
            // The ad share adds whatever curRate has gained over boost.total since the dialog
            // opened. For example, ad 10, total 40 and curRate 45 show "广告 +15%".
            Text("基础 ${boost.value("base")}% · 广告 +${boost.value("ad") + curRate.value - boost.total}% · 邀请 +${boost.value("invite")}%",
                color = Color.White.copy(alpha = 0.85f), fontSize = Fs.caption)
            Text("第 ${boost.stageNo} 档邀请 ${boost.filled}/${boost.slots}，每位好友 +${boost.each}%（已邀请 ${boost.invites} 位）",
                color = Color.White.copy(alpha = 0.85f), fontSize = Fs.caption, textAlign = TextAlign.Center)
            // At most boost.slots invitee avatars are shown. The row is skipped when there are no
            // invitees.
            if (boost.invitees.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                boost.invitees.take(boost.slots).forEach { Avatar(it.str("avatar"), 28) }
            }
            // Disabled while an ad is pending, when no ads are left today, or when curRate has
            // reached the cap.
            PrimaryButton("看广告 +${boost.cfg("ad", "5")}%（今日剩 ${adLeft.value} 次）",
                !adBusy.value && adLeft.value > 0 && curRate.value < boost.cap) {
                adBusy.value = true
                scope.launch { grabRedPacketAdReward(context, boost, curRate, adLeft, adBusy) }
            }
            PrimaryButton("邀请好友加胜率", onClick = onInvite)
            // A plain text link that closes the dialog the same way as dismissing it.
            Text("知道了", Modifier.clickable(onClick = onClose).padding(6.dp), color = Color.White, fontSize = Fs.subheadline)
        }
    }
}

/** 邀请弹层：邀请文案、复制（每日首次复制送机会）、打开其他应用粘贴 */
@Composable
private fun GrabInviteSheet(product: String, info: MutableState<JSONObject?>, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built once per product name, so the copied-state check below compares against a stable
    // string.
    val text = remember(product) { GrabShare.text(product) }
    // Holds the last copied text. When it equals text, the button reads "已复制".
    val copied = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The shared copy action sets busy, calls copyGrabText with whether this text was already
    // copied, and runs after only once that call returns. That ordering makes the share pills open
    // their app after the copy finishes.
    val copy: (after: () -> Unit) -> Unit = { after ->
        busy.value = true
        scope.launch { copyGrabText(copied.value == text, context, text, copied, info, busy); after() }
    }
    PageSheet(onClose) {
        Column(Modifier.fillMaxSize()) {
            NavBar("邀请好友", trailing = { GrabInviteSheetDoneButton(onClose) })
            BarHairline()
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("好友注册时填你的邀请码，你的胜率就会提升", color = Jy.text2, fontSize = Fs.footnote)
                Text(text, Modifier.fillMaxWidth().glassCard(14.dp).padding(14.dp), color = Jy.text, fontSize = Fs.subheadline)
                PrimaryButton(if (copied.value == text) "已复制" else "复制文案", !busy.value) { copy {} }
                Text("复制后打开", color = Jy.faint, fontSize = Fs.caption)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each pill copies the text first and then opens the app with the paired
                    // package name through GrabShare.openApp. The pills are disabled while a copy
                    // is pending.
                    shareApps.forEach { (name, pkg) -> GrabPill(name, !busy.value) { copy { GrabShare.openApp(context, pkg) } } }
                }
            }
        }
    }
}
