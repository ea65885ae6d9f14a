/*
 * Delegates a channel-list refresh to refreshChannels, passing the loading flag and list states
 * through unchanged.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

private suspend fun runChannelListRefresh(
    loading: MutableState<Boolean>,
    channels: MutableState<List<RadioChannel>>,
) {
    refreshChannels(loading, channels)
}
