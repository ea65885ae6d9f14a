/*
 * Reloads grab info into the given state by delegating to grabSectionLoad.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun reloadGrabInfo(info: MutableState<JSONObject?>) {
    grabSectionLoad(info)
}
