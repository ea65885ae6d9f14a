/*
 * Search page. It keeps the keyword, result lists and overlay selections as local state, runs the
 * search from a keyword-keyed effect, and hands all of that state to SearchScreenBoxContent and
 * PostOverlays.
 */
package com.nortetix.sleep

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 搜索：输入停顿后同时搜用户、话题与动态；清空关键词即清空结果。 */
@Composable
fun SearchScreen(onOpenPost: (String) -> Unit, onOpenUser: (String) -> Unit) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val keyword = remember { mutableStateOf("") }
    val users = remember { mutableStateOf(emptyList<NearUser>()) }
    val busy = remember { mutableStateMapOf<String, Boolean>() }
    val topics = remember { mutableStateOf(emptyList<Triple<String, String, String>>()) }
    val dynamics = remember { mutableStateOf(emptyList<Post>()) }
    val viewer = remember { mutableStateOf<Pair<Post, Int>?>(null) }
    val video = remember { mutableStateOf<Post?>(null) }
    val share = remember { mutableStateOf<Post?>(null) }
    val searched = remember { mutableStateOf(false) }
    // A new keyword cancels the pending search, so only the last pause in typing hits the server.
    LaunchedEffect(keyword.value) {
        val key = keyword.value.trim()
        // Checked after trim, so a keyword of only spaces clears the results and skips both the
        // delay and the server.
        if (key.isEmpty()) {
            users.value = emptyList(); topics.value = emptyList(); dynamics.value = emptyList()
            searched.value = false
            return@LaunchedEffect
        }
        delay(300)
        // Users and topics run as async children, while dynamics runs in the block itself.
        // withContext returns only after its children finish, so the awaits below return at once.
        val found = withContext(Dispatchers.IO) {
            val u = async { SearchUsers(key)(this) }
            val t = async { SearchLabels(key)(this) }
            Triple(u, t, SearchDynamics(key)(this))
        }
        users.value = found.first.await(); topics.value = found.second.await(); dynamics.value = found.third
        // Set only after all three lists are assigned, so searched = true always comes with fresh
        // lists.
        searched.value = true
    }
    Box(Modifier.fillMaxSize()) {
        SearchScreenBoxContent(onOpenUser, nav, scope, onOpenPost, keyword, users, busy, topics, dynamics,
            viewer, video, share, searched).content(this)
    }
    PostOverlays(viewer, video, share, onOpenUser)
}
