package com.nortetix.sleep

import android.view.View
import androidx.compose.ui.window.DialogWindowProvider

/**
 * 把底板所在 Dialog 窗口的遮罩压淡到 0.35（DialogWindowProvider）；
 * 取不到窗口时什么也不做。
 */
internal fun dimSheetWindow(view: View) {
    (view.parent as? DialogWindowProvider)?.window?.setDimAmount(0.35f)
}
