package com.nortetix.sleep

/** 刷新安全中心状态 */
suspend fun refreshSafetyCenter() { SafetyCenter.refresh() }
