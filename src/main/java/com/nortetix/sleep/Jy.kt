/*
 * Holds the app's fixed palette as Compose colors and gradient brushes, and picks a day or night
 * background from the device clock. The brushes are built from the colors when the object is first
 * used, while bg reads the clock again on every access.
 */
package com.nortetix.sleep

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import java.util.Calendar

/** 主题色与渐变背景 */
object Jy {
    // —— 品牌色 ——
    val primary = Color(0xFF8B7CF6)       // 主紫
    val primarySoft = Color(0xFFB9A7FF)   // 浅紫
    val accent = Color(0xFF4EE6C9)        // 辅助青绿
    val brand: Brush = Brush.linearGradient(listOf(primary, accent))

    // —— 夜间背景 ——
    val bgTop = Color(0xFF363533)
    val bgMid = Color(0xFF393534)
    val bgBottom = Color(0xFF3E3D42)
    val night: Brush = Brush.verticalGradient(listOf(bgTop, bgMid, bgBottom))

    // —— 日间背景 ——
    val dayTop = Color(0xFF4E4658)
    val dayMid = Color(0xFF575064)
    val dayBottom = Color(0xFF635C72)
    val day: Brush = Brush.verticalGradient(listOf(dayTop, dayMid, dayBottom))

    /** 按当前小时选背景：6 点至 18 点前为日间 */
    val bg: Brush
        get() {
            // The hour is read fresh on each access, so a screen that recomposes after 18:00
            // switches from day to night without any other trigger.
            val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // Hour 17 (for example 17:59) still gives day, while hour 18 and hours 0 to 5 give
            // night.
            return if (h in 6..17) day else night
        }

    // —— 卡片 / 文字 ——
    val card = Color(0xFF2B2A29)
    val cardSoft = Color(0xFF3A3836)
    val text = Color(0xFFF5F3FF)
    val text2 = Color(0xFFA8A3C8)
    val text3 = Color(0xFF918BB4)
    val faint = Color(0xFF7A74A0)
}
