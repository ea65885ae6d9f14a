/*
 * Builds one chat row from items[index] and hands Bubble a tap, a recall and a delete callback. A
 * tap branches on the line's kind: images and videos are pushed into viewer or video state, cards
 * open a post, and sounds use slot 0 of the shared players array as the single active player.
 * Recall and delete call Im first and rewrite messagesState only when that call returns true.
 */
package com.nortetix.sleep

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatItemContent(
    private val items: List<ImLine>,
    private val players: Array<MediaPlayer?>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onOpenPost: (String) -> Unit,
    private val nav: NavHostController,
    private val peerFaceState: MutableState<String?>,
    private val playingIdState: MutableState<String?>,
    private val viewerState: MutableState<List<String>>,
    private val videoState: MutableState<String?>,
    private val messagesState: MutableState<List<ImLine>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
            val line = items[index]
            val peerFace = peerFaceState.value
            val playingId = playingIdState.value
            // Only the row whose id equals playingIdState shows as playing, so at most one row is
            // marked at a time.
            val playing = playingId == line.id
            // The lambda is rebuilt only when its keys change, and a kind that matches none of the
            // branches makes the tap do nothing.
            val onClick = remember(line, players, coroutineScope, context, onOpenPost, nav) {
                {
                    if (line.kind == "image") {
                        viewerState.value = listOf(Api.abs(line.media))
                    } else if (line.kind == "sound") {
                        try {
                            // Any earlier player is released and slot 0 is cleared first, so only
                            // one voice clip plays at a time, and an error from release is
                            // ignored.
                            players[0]?.release()
                        } catch (_: Exception) {
                        }
                        players[0] = null
                        val mp = MediaPlayer()
                        try {
                            mp.setDataSource(Api.abs(line.media))
                            mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                            mp.setOnCompletionListener {
                                playingIdState.value = null
                            }
                            mp.prepareAsync()
                            // Playback starts and the row is marked playing only once async
                            // preparation finishes, so a row that is still loading is not shown as
                            // playing.
                            mp.setOnPreparedListener {
                                it.start()
                                playingIdState.value = line.id
                            }
                            // The player is stored only after setup succeeds, so a later tap or
                            // ChatDisposeEffect can release it.
                            players[0] = mp
                        } catch (e: Exception) {
                            // If setup fails, players[0] stays null and the new player is released.
                            mp.release()
                            AppState.show("无法播放语音")
                        }
                    } else if (line.kind == "card") {
                        // The post id travels in extra; a card without one is not opened.
                        val postId = line.extra
                        if (postId.isEmpty()) AppState.show("无效的分享")
                        else onOpenPost(postId)
                    } else if (line.kind == "video") {
                        videoState.value = Api.abs(line.media)
                    }
                    Unit
                }
            }
            // If Im.revoke returns false, check throws, the failure text is shown, and the list is
            // left unchanged.
            val onRecall = remember(coroutineScope, line) {
                {
                    coroutineScope.launch {
                        try {
                            check(Im.revoke(line.id)) { "撤回失败" }
                            // messagesState is read when the request completes, so rows changed by
                            // others while it ran are kept.
                            messagesState.value = messagesState.value.map {
                                // The recalled row keeps its id with text and media cleared, so its
                                // old media can no longer be opened.
                                if (it.id == line.id) line.copy(kind = "revoked", text = "", media = "") else it
                            }
                        } catch (e: Exception) {
                            // A fixed text is used when the exception carries no message.
                            AppState.show(e.message ?: "撤回失败")
                        }
                    }
                    Unit
                }
            }
            // This mirrors recall: the row with this id is filtered out only after
            // Im.deleteMessage returns true.
            val onDelete = remember(coroutineScope, line) {
                {
                    coroutineScope.launch {
                        try {
                            check(Im.deleteMessage(line.id)) { "删除失败" }
                            messagesState.value = messagesState.value.filter { it.id != line.id }
                        } catch (e: Exception) {
                            AppState.show(e.message ?: "删除失败")
                        }
                    }
                    Unit
                }
            }
            Bubble(line, peerFace, playing, onClick, onRecall, onDelete)
    }
}
