/*
 * Shared Compose building blocks for the app: page frames, navigation bars, buttons, a text field,
 * sheets, images, an alert and menus, all styled from Jy colors and Fs font sizes. Screen stacks a
 * status-bar gap, a NavBar whose back icon pops LocalNav, a hairline and a weighted content box,
 * and SheetPage builds a similar frame inside PageSheet. Pressable pairs a tap handler with a long
 * press that opens ContextMenu. It uses its own pointer loop so the menu still opens when the
 * child consumes the press.
 */
package com.nortetix.sleep

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.withTimeoutOrNull

/** 错误 / 危险操作红 */
val iosRed = Color(0xFFFF453A)

/** 半透明圆角卡片 + 细描边 */
fun Modifier.glassCard(radius: Dp): Modifier = RoundedCornerShape(radius).let {
    // Clipping first makes the background and border follow the same rounded shape. The fill is
    // Jy.card at 72% alpha.
    clip(it).background(Jy.card.copy(alpha = 0.72f)).border(0.5.dp, Color.White.copy(alpha = 0.12f), it)
}

/** 整页：状态栏留白 + 导航栏（返回）+ 分隔线 + 内容 */
@Composable
fun Screen(title: String, trailing: (@Composable () -> Unit)? = null, content: @Composable () -> Unit) {
    val nav = LocalNav.current
    // The top padding from LocalStatusTop keeps the bar clear of the status bar.
    Column(Modifier.fillMaxSize().padding(top = LocalStatusTop.current)) {
        NavBar(title, {
            Icon(Icons.AutoMirrored.Filled.ArrowBackIos, "返回", Modifier.size(20.dp)
                .clickable { nav.popBackStack() }, tint = Jy.text)
        }, trailing)
        BarHairline()
        // weight(1f) gives the content all the height left below the bar and hairline.
        Box(Modifier.fillMaxWidth().weight(1f)) { content() }
    }
}

/** 导航栏：左右按钮 + 居中标题 */
@Composable
fun NavBar(title: String, leading: (@Composable () -> Unit)? = null, trailing: (@Composable () -> Unit)? = null) {
    Box(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 14.dp)) {
        Box(Modifier.align(Alignment.CenterStart)) { leading?.invoke() }
        // The 64dp side padding keeps a long title from running under the leading and trailing
        // buttons. It stays on one line and ends in an ellipsis.
        Text(title, Modifier.align(Alignment.Center).padding(horizontal = 64.dp), color = Jy.text,
            fontSize = Fs.headline, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Box(Modifier.align(Alignment.CenterEnd)) { trailing?.invoke() }
    }
}

@Composable
fun BarHairline() = Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color.White.copy(alpha = 0.12f)))

/** 导航栏文字按钮 */
@Composable
fun BarButton(
    text: String, bold: Boolean = false, destructive: Boolean = false, color: Color = Jy.primarySoft,
    onClick: () -> Unit, enabled: Boolean = true,
) = Text(
    text, Modifier.alpha(if (enabled) 1f else 0.4f).clickable(enabled = enabled, onClick = onClick).padding(6.dp),
    color = if (destructive) iosRed else color, fontSize = Fs.body,
    fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
)

/** 主按钮：品牌渐变胶囊 */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Order matters: clip comes before the background so the gradient is pill-shaped, alpha dims
    // the disabled state, and clickable comes last so its ripple is clipped too.
    Box(
        modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(25.dp)).alpha(if (enabled) 1f else 0.45f)
            .background(Jy.brand).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = Fs.headline, fontWeight = FontWeight.SemiBold) }
}

/** 无边框输入框，空时显示占位文字；secure 时以圆点显示 */
@Composable
fun PlainField(
    value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier,
    singleLine: Boolean = true, keyboardType: KeyboardType = KeyboardType.Text, secure: Boolean = false,
) = BasicTextField(
    value, onValueChange, modifier,
    textStyle = TextStyle(color = Jy.text, fontSize = Fs.body),
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    singleLine = singleLine,
    visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
    cursorBrush = SolidColor(Jy.primary),
    decorationBox = { inner ->
        Box {
            // The placeholder is drawn under the inner field in the same Box, and only while the
            // value is empty.
            if (value.isEmpty()) Text(placeholder, color = Jy.faint, fontSize = Fs.body)
            inner()
        }
    },
)

/** 近全屏的页式抽屉 */
@Composable
fun PageSheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // usePlatformDefaultWidth false lets the sheet span the full width, and decorFitsSystemWindows
    // false lets the dialog draw under the system bars.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // The full-screen outer box dismisses on any tap outside the sheet. A null indication
        // means the tap shows no ripple.
        Box(Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss)) {
            // The empty inner clickable takes taps on the sheet itself, so they never reach the
            // outer dismiss handler. At 94% height a strip of the backdrop stays visible above the
            // sheet.
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.94f)
                    .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)).background(Jy.bgMid)
                    .clickable(remember { MutableInteractionSource() }, null) {}
            ) { PageSheetContent(content)() }
        }
    }
}

/** 带「取消」的标题抽屉 */
@Composable
fun SheetPage(title: String, onClose: () -> Unit, content: @Composable () -> Unit) = PageSheet(onClose) {
    Column(Modifier.fillMaxSize()) {
        // The content of SheetPageCancelButton(onClose) fills the leading slot of the bar.
        NavBar(title, SheetPageCancelButton(onClose).content)
        BarHairline()
        content()
    }
}

/** 圆形头像，无地址时显示占位图标 */
@Composable
fun Avatar(url: String, size: Int) {
    // The same size, circle clip and background are used whether an image or the placeholder is
    // shown.
    val m = Modifier.size(size.dp).clip(CircleShape).background(Jy.cardSoft)
    // A blank url shows a person icon at 60% of the size; for example, size 40 gives a 24dp icon.
    if (url.isBlank()) Box(m, contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.Person, null, Modifier.size((size * 0.6f).dp), tint = Jy.faint)
    } else AsyncImage(Api.abs(url), null, m, contentScale = ContentScale.Crop)
}

@Composable
fun RemoteImage(url: String, modifier: Modifier, corner: Dp) =
    AsyncImage(Api.abs(url), null, modifier.clip(RoundedCornerShape(corner)).background(Jy.cardSoft), contentScale = ContentScale.Crop)

/** 空状态：图标 + 标题 + 可选说明 */
@Composable
fun EmptyState(title: String, subtitle: String? = null, icon: ImageVector) {
    Column(Modifier.fillMaxWidth().padding(vertical = 60.dp, horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, null, Modifier.size(48.dp), tint = Jy.faint)
        Text(title, color = Jy.text2, fontSize = Fs.callout)
        if (subtitle != null) Text(subtitle, color = Jy.faint, fontSize = Fs.footnote, textAlign = TextAlign.Center)
    }
}

/**
 * The stroke is a tenth of the size, so the default 20dp gives a 2dp stroke.
 */
@Composable
fun IosSpinner(size: Dp = 20.dp) = CircularProgressIndicator(Modifier.size(size), color = Jy.text2, strokeWidth = size / 10)

/** 居中提示框：标题、正文与按钮（两个以内并排，否则竖排） */
@Composable
fun IosAlert(title: String, message: String, buttons: List<AlertButton>, onDismiss: () -> Unit) {
    Dialog(onDismiss) {
        Column(Modifier.width(280.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF2C2C2E))) {
            Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, color = Jy.text, fontSize = Fs.headline, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Text(message, color = Jy.text2, fontSize = Fs.footnote, textAlign = TextAlign.Center)
            }
            BarHairline()
            val cell: @Composable (AlertButton, Modifier) -> Unit = { b, m ->
                Text(b.title, m.clickable(onClick = b.onClick).padding(vertical = 12.dp), textAlign = TextAlign.Center,
                    color = if (b.destructive) iosRed else Jy.primarySoft, fontSize = Fs.body,
                    fontWeight = if (b.bold) FontWeight.SemiBold else FontWeight.Normal)
            }
            // Up to two buttons sit side by side, with a vertical divider before each one after
            // the first. Three or more stack vertically with hairlines between them.
            if (buttons.size <= 2) Row(Modifier.fillMaxWidth()) {
                buttons.forEachIndexed { i, b ->
                    if (i > 0) Box(Modifier.width(0.5.dp).height(44.dp).background(Color.White.copy(alpha = 0.12f)))
                    cell(b, Modifier.weight(1f))
                }
            } else buttons.forEachIndexed { i, b ->
                if (i > 0) BarHairline()
                cell(b, Modifier.fillMaxWidth())
            }
        }
    }
}

/** 点按 → onPress，长按 → 弹出菜单 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Pressable(menu: List<MenuItem>, onPress: () -> Unit, content: @Composable () -> Unit) {
    // Set by either long-press path and cleared when the menu dismisses.
    var open by remember { mutableStateOf(false) }
    // 内容自身可点（如 DynamicRow）时会先吃掉按下事件：长按在 Final 阶段另行判定，弹出菜单后吞掉抬起，不再触发点按
    val longPress = Modifier.pointerInput(Unit) {
        awaitEachGesture {
            // Passing false waits for a press even when the child has already consumed it. Reading
            // in the Final pass sees the event after the child's handlers.
            awaitFirstDown(false, PointerEventPass.Final)
            // A lift or cancel before the long-press timeout yields Unit, which is non-null, so
            // this gesture ends without opening the menu.
            if (withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation(PointerEventPass.Final); Unit } != null) return@awaitEachGesture
            // Reached only when the pointer is still down at the timeout.
            open = true
            // After the menu opens, every event is consumed in the Initial pass until all pointers
            // are up. This keeps the release from reaching the child or combinedClickable as a
            // tap.
            do { val e = awaitPointerEvent(PointerEventPass.Initial).also { it.changes.forEach { c -> c.consume() } } } while (e.changes.any { it.pressed })
        }
    }
    // combinedClickable covers content that is not clickable itself. Its long click sets the same
    // flag, so both paths firing only open one menu.
    Box(longPress.combinedClickable(onLongClick = { open = true }, onClick = onPress)) {
        content()
        // The menu is composed inside this box, so MenuPosition places it relative to the pressed
        // content, with alignEnd false.
        if (open) ContextMenu(menu, { open = false }, false)
    }
}

/** 长按 / 更多菜单：分组间加粗分隔，危险项红色 */
@Composable
fun ContextMenu(items: List<MenuItem>, onDismiss: () -> Unit, alignEnd: Boolean) {
    // The 4dp gap is converted to pixels for MenuPosition.
    val gap = with(LocalDensity.current) { 4.dp.roundToPx() }
    // focusable true lets the popup take back presses and outside taps, which call onDismiss.
    Popup(MenuPosition(alignEnd, gap), onDismiss, PopupProperties(focusable = true)) {
        Column(Modifier.width(230.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF2C2C2E))) {
            items.forEachIndexed { i, m ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(if (m.groupStart) 6.dp else 0.5.dp).background(Color.Black.copy(alpha = 0.3f)))
                val tint = if (m.destructive) iosRed else Jy.text
                // The menu is dismissed before the item's action runs.
                Row(Modifier.fillMaxWidth().clickable { onDismiss(); m.onClick() }.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(m.title, color = tint, fontSize = Fs.body)
                    Spacer(Modifier.weight(1f))
                    m.icon?.let { Icon(it, null, Modifier.size(18.dp), tint = tint) }
                }
            }
        }
    }
}
