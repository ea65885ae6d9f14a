/*
 * Reloads the channel list through refreshChannels, setting refreshing to true before that call
 * and to false after it returns.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

private suspend fun reloadChannelList(refreshing: MutableState<Boolean>, loading: MutableState<Boolean>, channels: MutableState<List<RadioChannel>>) { refreshing.value = true; refreshChannels(loading, channels); refreshing.value = false }
