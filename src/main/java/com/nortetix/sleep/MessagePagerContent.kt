/*
 * Chooses chat or activity content per page and builds the activity list's handlers: taps route a
 * note to a post, video comments or a delivery action, and deletes remove it remotely before
 * pruning the shared notes state.
 */
package com.nortetix.sleep

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Page content of the message pager: page 0 shows chats, the other page shows activity notifications.
@Composable
fun PagerScope.MessagePagerContent(
    page: Int,
    onChat: (String, String) -> Unit,
    onService: () -> Unit,
    onFeedback: () -> Unit,
    onPost: (String) -> Unit,
    onVideoComments: (String) -> Unit,
    nav: NavHostController?,
    scope: CoroutineScope,
    notes: MutableState<List<Notify>>,
    addressFor: MutableState<Notify?>
) {
    if (page == 0) {
        ChatBody(onChat, onService, onFeedback)
    } else {
        val list = notes.value
        val onEnter: (Notify) -> Unit = remember(onPost, onVideoComments, nav) {
            { n: Notify ->
                if (n.type == "1" || n.type == "2" || n.type == "3") {
                    // A post id wins over a video id; a blank id or "0" counts as absent, so a
                    // note with neither does nothing.
                    if (n.dynamicId.isNotBlank() && n.dynamicId != "0") {
                        onPost(n.dynamicId)
                    } else if (n.videoId.isNotBlank() && n.videoId != "0") {
                        onVideoComments(n.videoId)
                    }
                } else if (n.isDelivery) {
                    // Only a type "5" note with a record id other than "0" and an express status
                    // other than "1" opens the address entry; every other delivery note goes to
                    // the "wins" route.
                    if (n.type == "5" && n.recordId != "0" && n.expressStatus != "1") {
                        addressFor.value = n
                    } else {
                        nav?.navigate("wins")
                    }
                }
            }
        }
        val onDelete: (Notify) -> Unit = remember(scope) {
            { n: Notify ->
                scope.launch {
                    val res = withContext(Dispatchers.IO) { deleteNoteRemote(n) }
                    if (res.isSuccess) {
                        // Reads notes.value again after the await, so changes made meanwhile are
                        // kept; every note sharing this id is dropped.
                        notes.value = notes.value.filterNot { it.id == n.id }
                    }
                    if (res.exceptionOrNull() != null) {
                        AppState.show("删除失败，请稍后再试")
                    }
                }
            }
        }
        ActivityBody(list, onEnter, onDelete)
    }
}
