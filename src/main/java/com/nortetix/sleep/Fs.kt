package com.nortetix.sleep

import androidx.compose.ui.unit.sp

/**
 * 字阶（sp）。文字统一用 fontSize = Fs.X。
 */
object Fs {
    val largeTitle   = 34.sp   // 大标题
    val title        = 28.sp
    val title2       = 22.sp
    val title3       = 20.sp
    /**
     * headline and body are both 17sp, so swapping one for the other changes no size.
     */
    val headline     = 17.sp   // 标题/强调
    val body         = 17.sp   // 正文
    val callout      = 16.sp
    val subheadline  = 15.sp   // 列表主标题
    val footnote     = 13.sp   // 副标题
    val caption      = 12.sp   // 说明
    val caption2     = 11.sp   // 再小
}
