/*
 * Inside a pointerInput block, this waits for taps; each tap clears keyboard focus and hides the
 * emoji panel by setting showEmoji to false.
 */
package com.nortetix.sleep

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

// 作用域扩展函数：点击时收起键盘、关闭表情面板。
// detectTapGestures 是 PointerInputScope 的扩展，需在 pointerInput{} 里调用。
suspend fun PointerInputScope.dismissOnTap(focus: FocusManager, showEmoji: MutableState<Boolean>) {
    detectTapGestures(onTap = { focus.clearFocus(); showEmoji.value = false })
}
