package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Same body as reloadGrabInfo; both only delegate to loadGrabSection.
 */
internal suspend fun refreshGrabInfo(info: MutableState<JSONObject?>) {
    loadGrabSection(info)
}
