/*
 * Suspending wrapper that calls SafetyCenter.refresh and returns its result.
 */
package com.nortetix.sleep

suspend fun refreshSafetyCenter() = SafetyCenter.refresh()
