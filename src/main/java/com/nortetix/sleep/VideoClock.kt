/*
 * Holds position, length and drag state as separate Compose state, so readers recompose
 * independently.
 */
package com.nortetix.sleep

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 进度/时长/拖动态放一个独立对象：字段改动只失效真正读它的组合。
 */
class VideoClock {
    var time by mutableFloatStateOf(0f)      // 当前进度
    var duration by mutableFloatStateOf(0f)  // 总时长
    var scrubbing by mutableStateOf(false)   // 是否正在拖动进度条
    /**
     * A plain field, not state, so assigning it triggers no recomposition.
     */
    var seek: ((Float) -> Unit)? = null      // 跳转回调
}
