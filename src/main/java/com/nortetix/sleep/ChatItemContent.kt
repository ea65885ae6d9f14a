package com.nortetix.sleep

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavHostController
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws one chat row per index and builds its click, recall and delete handlers.
 */
internal class ChatItemContent(
    private val items: List<ImLine>,
    private val players: Array<MediaPlayer?>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onOpenPost: (String) -> Unit,
    private val nav: NavHostController,
    private val peerFaceDelegate: MutableState<String?>,
    private val playingIdDelegate: MutableState<String?>,
    private val viewerDelegate: MutableState<List<String>>,
    private val videoDelegate: MutableState<String?>,
    private val messagesDelegate: MutableState<List<ImLine>>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The caller's change bits are used when given; otherwise the composer is asked: 4 means
        // changed, 2 unchanged (16/32 for index).
        if (changed and 6 == 0) {
            dirty =
                dirty or if (composer.changed(itemScope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty =
                dirty or if (composer.changed(index)) 32 else 16
        }
        // 146 = 2 + 16 + 128: both arguments unchanged, bit 128 set and bit 1 clear; only then may
        // the row be skipped.
        if (dirty and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val line = items[index]
            composer.startReplaceGroup(-1738403241)
            val peerFace = peerFaceDelegate.value
            val playingId = playingIdDelegate.value
            val playing = playingId == line.id
            composer.startReplaceGroup(-56075455)
            // The handler is rebuilt when the line or any captured object changes; otherwise the
            // stored one is reused.
            val clickChanged = composer.changed(line) or composer.changedInstance(players) or composer.changedInstance(coroutineScope) or composer.changedInstance(context) or composer.changed(onOpenPost) or composer.changedInstance(nav)
            var rememberedClick = composer.rememberedValue()
            val previousClick = rememberedClick
            // Empty means this slot holds no handler yet.
            if (clickChanged || previousClick === Composer.Empty) {
                val clickValue: Function0<Unit> = {
                    if (line.kind == "image") {
                        viewerDelegate.value = listOf(line.url.url())
                    } else if (line.kind == "audio") {
                        // players[0] is one shared slot, so starting a clip releases the one
                        // before it and only one plays at a time.
                        val p = players
                        try {
                            p[0]?.release()
                        } catch (_: Exception) {
                        }
                        p[0] = null
                        try {
                            val mp = android.media.MediaPlayer()
                            mp.setDataSource(line.url.url())
                            mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                            mp.setOnCompletionListener {
                                // This clears the marker no matter which row it currently names.
                                playingIdDelegate.value = null
                            }
                            mp.prepareAsync()
                            // The playing marker is set only once preparation finishes, not at the
                            // tap.
                            mp.setOnPreparedListener {
                                it.start()
                                playingIdDelegate.value = line.id
                            }
                            p[0] = mp
                        } catch (e: Exception) {
                            // If setup fails, players[0] stays null.
                            AppState.show("无法播放语音")
                        }
                    } else if (line.kind == "shared_post") {
                        // The post id comes from url, or from the text marker when url is empty;
                        // only ids matching UUID_RE are opened.
                        val postId = line.url.ifEmpty { line.text.parseShareMarker().first }
                        if (postId.isEmpty()) AppState.show("无效的分享")
                        else if (postId.matches(UUID_RE)) onOpenPost(postId)
                        else AppState.show("无效的分享")
                    } else if (line.kind == "video") {
                        videoDelegate.value = line.url.url()
                    }
                    Unit
                }
                composer.updateRememberedValue(clickValue)
                rememberedClick = clickValue
            }
            var onClick = rememberedClick as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-56055165)
            val recallChanged = composer.changedInstance(coroutineScope) or composer.changed(line)
            var rememberedRecall = composer.rememberedValue()
            val previousRecall = rememberedRecall
            if (recallChanged || previousRecall === Composer.Empty) {
                val recallValue: Function0<Unit> = {
                    coroutineScope.launch {
                        try {
                            desktopApi.recallMessage(line.id)
                            // The local list changes only after the server call succeeds. On
                            // failure it stays as it was and the error is shown.
                            messagesDelegate.value = messagesDelegate.value.map {
                                // The recalled row becomes a text entry with text and url cleared,
                                // so its old media can no longer be opened.
                                if (it.id == line.id) line.copy(recalled = true, text = "", kind = "text", url = "") else it
                            }
                        } catch (e: Exception) {
                            AppState.show(e.message ?: "撤回失败")
                        }
                    }
                    Unit
                }
                composer.updateRememberedValue(recallValue)
                rememberedRecall = recallValue
            }
            var onRecall = rememberedRecall as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-56040781)
            val deleteChanged = composer.changedInstance(coroutineScope) or composer.changed(line)
            var rememberedDelete = composer.rememberedValue()
            val previousDelete = rememberedDelete
            if (deleteChanged || previousDelete === Composer.Empty) {
                val deleteValue: Function0<Unit> = {
                    coroutineScope.launch {
                        try {
                            desktopApi.deleteMessage(line.id)
                            // As with recall, the row is removed only after the server accepts the
                            // delete.
                            messagesDelegate.value = messagesDelegate.value.filter { it.id != line.id }
                        } catch (e: Exception) {
                            AppState.show(e.message ?: "删除失败")
                        }
                    }
                    Unit
                }
                composer.updateRememberedValue(deleteValue)
                rememberedDelete = deleteValue
            }
            var onDelete = rememberedDelete as Function0<Unit>
            composer.endReplaceGroup()
            Bubble(line, peerFace, playing, onClick, onRecall, onDelete, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
