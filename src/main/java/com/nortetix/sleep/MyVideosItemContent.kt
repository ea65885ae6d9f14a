/*
 * Renders the lazy-list row for a clip at a given index, with pressing it playing the clip and a
 * one-entry menu attached. When collect is true, the menu entry toggles the clip's collected
 * state. Otherwise, it deletes the clip on the server and drops it from the shared videos list.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyVideosItemContent(
    private val items: List<SleepClip>,
    private val collect: Boolean,
    private val scope: CoroutineScope,
    private val videos: MutableState<List<SleepClip>>,
    private val playing: MutableState<SleepClip?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val clip = items[index]
        val menu = listOf(
            if (collect) {
                // Remembering keyed on scope and clip keeps the same lambda across recompositions
                // until either one changes.
                val onUncollect: () -> Unit = remember(scope, clip) {
                    {
                        scope.launch {
                            toggleCollect(clip, videos)
                        }
                    }
                }
                MenuItem("取消收藏", Icons.Outlined.StarBorder, true, onClick = onUncollect)
            } else {
                val onDelete: () -> Unit = remember(scope, clip) {
                    {
                        scope.launch {
                            // The request runs on the IO dispatcher, and runCatching turns any
                            // thrown exception into a failed Result instead of crashing the
                            // coroutine.
                            val result = withContext(Dispatchers.IO) {
                                runCatching { Api.get("Video.del", mapOf("videoid" to clip.id)) }
                            }
                            if (result.isSuccess) {
                                // On success, every clip sharing this id is filtered out of the
                                // shared videos state.
                                videos.value = videos.value.filter { it.id != clip.id }
                                Deleted.mark(clip)
                                AppState.show("已删除")
                            }
                            if (result.isFailure) {
                                AppState.show("删除失败")
                            }
                        }
                    }
                }
                MenuItem("删除", Icons.Outlined.Delete, true, onClick = onDelete)
            }
        )
        // Keyed on clip alone, so a new playing state object would not refresh this lambda.
        val onPress: () -> Unit = remember(clip) {
            {
                playClip(clip, playing)
            }
        }
        Pressable(
            menu = menu,
            onPress = onPress
        ) { MyVideoRow(clip, collect) }
    }
}
