/*
 * Each call writes the captured feedback into the shared replying state, replacing whatever record
 * it held before.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReplyFeedbackAction(
    private val feedback: JSONObject,
    private val replying: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        replying.value = feedback
    }
}
