package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Runs the screen's win-list loader against the given state.
suspend fun loadWinList(
    wins: MutableState<List<JSONObject>>,
    load: suspend (MutableState<List<JSONObject>>) -> Unit
) {
    // Exceptions from the loader propagate to the caller; nothing here catches them.
    load(wins)
}
