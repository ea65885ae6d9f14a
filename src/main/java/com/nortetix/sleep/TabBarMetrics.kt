package com.nortetix.sleep

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 悬浮标签栏的几何。 */
object TabBarMetrics {
    /**
     * Example: inset 48dp gives gap 54dp and content inset 54 + 62 + 18 = 134dp.
     */
    val height: Dp = 62.dp
    val side: Dp = 20.dp

    /** 悬浮标签栏与可视屏幕底边的间距：导航区 inset 大于 30 时为 inset + 6，否则固定 16。 */
    fun gap(navInset: Dp): Dp = if (navInset > 30.dp) navInset + 6.dp else 16.dp

    /** 滚动内容为悬浮标签栏让路的底部留白 = 真实间距(gap) + 栏高 + 呼吸 */
    fun contentInset(navInset: Dp): Dp = gap(navInset) + height + 18.dp
}
