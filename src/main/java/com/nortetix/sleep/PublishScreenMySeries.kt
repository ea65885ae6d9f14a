package com.nortetix.sleep

import androidx.compose.runtime.MutableState

/** 刷新「我的」列表 */
suspend fun reloadMySeries(mySeries: MutableState<List<Triple<String, String, String>>>) = loadMySeries(mySeries)
