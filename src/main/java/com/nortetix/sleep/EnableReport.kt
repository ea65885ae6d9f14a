/*
 * Sets the flag to true after a 350 ms pause.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun enableReport(report: MutableState<Boolean>) {
    delay(350)
    report.value = true
}
