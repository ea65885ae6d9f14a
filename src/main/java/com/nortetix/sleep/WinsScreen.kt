/*
 * Shows the signed-in user's win records in a lazy list and opens the address sheet for a tapped
 * record. fetchWins reads page 1 of Grab.getWinList on the IO dispatcher and replaces the list
 * only on success. On failure it shows the error message through AppState. The screen loads once
 * on entry through loadWinList, and reloads when the address sheet reports a saved address.
 */
package com.nortetix.sleep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 我的中奖记录（Grab.getWinList），失败时提示并保留原列表。 */
private suspend fun fetchWins(wins: MutableState<List<JSONObject>>) {
    // runCatching inside withContext turns a network or parse failure into a Result, so nothing is
    // thrown out of the coroutine. Only page "1" is requested.
    withContext(Dispatchers.IO) { runCatching { Api.get("Grab.getWinList", mapOf("p" to "1")).jsonList() } }
        .onSuccess { wins.value = it }
        .onFailure { AppState.show(it.message ?: "网络不太好，请稍后再试") }
}

/** 领取记录：中奖商品列表，未填地址的可填写收货地址。 */
@Composable
fun WinsScreen() {
    val scope = rememberCoroutineScope()
    val wins = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // loaded turns true only after the first loadWinList call returns.
    LaunchedEffect(Unit) { loadWinList(wins, ::fetchWins); loaded = true }
    Screen("领取记录") {
        val list = wins.value
        val key = WinListItemsKey({ str(it as JSONObject, "id") }, list)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The loaded check keeps the empty message from flashing before the first response
            // arrives.
            if (loaded && list.isEmpty()) item(content = WinsEmptyStateItem.instance)
            items(list.size, { key(it)!! }, WinListItemsContentType(WinListItemsNoType, list)) { WinListItemContent(list, editing)(this, it) }
        }
    }
    // The sheet is drawn after Screen, over it, whenever editing holds a record. Closing clears
    // editing, and onDone reloads the list in the screen's scope.
    editing.value?.let { w ->
        WinAddressSheet(str(w, "id"), onDone = { scope.launch { loadWinList(wins, ::fetchWins) } }) { editing.value = null }
    }
}
