package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Same body as reloadGrabInfo; both only delegate to grabSectionLoad.
 */
internal suspend fun refreshGrabInfo(info: MutableState<JSONObject?>) {
    grabSectionLoad(info)
}
