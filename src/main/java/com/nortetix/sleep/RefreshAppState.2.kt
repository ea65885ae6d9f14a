package com.nortetix.sleep

/**
 * Also swallows cancellation, because runCatching catches CancellationException too.
 */
suspend fun refreshAppState() {
    // Failures are ignored; the refresh is best-effort.
    runCatching {
        AppState.refresh()
    }
}
