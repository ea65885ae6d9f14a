/*
 * Loads the channel list through refreshChannels, which updates the given loading and channel
 * states.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

private suspend fun observeChannelList(loading: MutableState<Boolean>, channels: MutableState<List<RadioChannel>>) { refreshChannels(loading, channels) }
