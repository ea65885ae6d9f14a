/*
 * Suspending wrapper that passes the info state to grabSectionLoad.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadGrabSectionInfo(info: MutableState<JSONObject?>) {
    grabSectionLoad(info)
}
