/*
 * No-argument callback that starts unfollowSeries in the supplied scope, so cancelling that scope
 * stops the work.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class UnfollowSeriesAction(
    private val scope: CoroutineScope,
    private val id: String,
    private val seriesState: MutableState<List<JSONObject>>
) : () -> Unit {
    override fun invoke() {
        // Returns at once, and the unfollow and list update finish later.
        scope.launch { unfollowSeries(id, seriesState) }
    }
}
