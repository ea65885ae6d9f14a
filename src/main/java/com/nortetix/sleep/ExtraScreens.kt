/*
 * ClipPlayer plays a URL in an embedded PlayerView, and ReportRow shows a tap-to-open list of
 * report reasons. ClipPlayer builds its ExoPlayer once per href and ties the player's release to
 * the Compose lifecycle. ReportRow sends the tapped reason off the main thread and shows the
 * outcome through AppState.
 */
package com.nortetix.sleep

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each tapped reason is sent as-is as the report content.
 */
internal val reportReasons = listOf("色情低俗", "垃圾广告", "辱骂攻击", "违法违规", "其他不适内容")

@Composable
fun ClipPlayer(href: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Keyed on href, so recompositions reuse the same player, while a new URL builds, prepares and
    // auto-plays a fresh one.
    val player = remember(href) {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(Api.abs(href)))
            prepare()
            playWhenReady = true
        }
    }
    // Keyed on the player instance, so the old player is released when href changes or the
    // composable leaves composition.
    DisposableEffect(player) { onDispose { player.release() } }
    // The view is created once; update re-attaches whichever player is current after href changes.
    AndroidView(
        factory = { PlayerView(it).apply { setPlayer(player); useController = true } },
        update = { it.player = player },
        modifier = modifier
    )
}

@Composable
fun ReportRow(dynamicId: String, onLogin: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Text(
        "举报", color = Jy.faint, fontSize = Fs.caption,
        modifier = Modifier.clickable { open = !open }.padding(horizontal = 0.dp, vertical = 6.dp)
    )
    if (open) {
        reportReasons.forEach { reason ->
            Text(
                reason, color = Jy.text2,
                modifier = Modifier.fillMaxWidth().clickable {
                    // Logged-out users are sent to onLogin and nothing is submitted; the list
                    // stays open.
                    if (!AppState.loggedIn) {
                        onLogin()
                    } else {
                        scope.launch {
                            // The request runs on the IO dispatcher and its exception is captured
                            // in a Result, so a failed call shows a message instead of crashing
                            // the coroutine.
                            val r = withContext(Dispatchers.IO) {
                                runCatching { Api.get("Dynamic.report", mapOf("dynamicid" to dynamicId, "content" to reason)) }
                            }
                            r.onSuccess {
                                // Only success closes the list; on failure it stays open for a
                                // retry and shows the exception message, or a fallback when that
                                // message is null.
                                open = false
                                AppState.show("已提交举报")
                            }.onFailure { AppState.show(it.message ?: "举报失败") }
                        }
                    }
                }.padding(horizontal = 0.dp, vertical = 4.dp)
            )
        }
    }
}
