package com.nortetix.sleep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

private class CommunityScreenContent(
    private val feed: Feed,
    private val scope: CoroutineScope,
    private val onPost: (String) -> Unit,
    private val onTopic: (String, String) -> Unit,
    private val list: List<Post>,
    private val onUser: (String) -> Unit,
    private val onLogin: () -> Unit,
    private val loaded: SnapshotStateMap<Feed, Boolean>,
    private val featured: MutableState<List<PostComment>>,
    private val labels: MutableState<List<Pair<String, String>>>,
    private val opening: MutableState<String>,
    private val posts: SnapshotStateMap<Feed, List<Post>>,
    private val viewer: MutableState<Pair<Post, Int>?>,
    private val video: MutableState<Post?>,
    private val share: MutableState<Post?>,
    private val ended: SnapshotStateMap<Feed, Boolean>,
    private val pages: SnapshotStateMap<Feed, Int>,
    private val sex: MutableIntState,
    private val distance: MutableIntState,
    private val nearby: MutableState<List<NearUser>>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(pull: BoxScope) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header appears only on the Recommend feed, and only when featured or labels has
            // something to show.
            if (feed == Feed.Recommend && (featured.value.isNotEmpty() || labels.value.isNotEmpty())) item {
                RecommendHeader(scope, onPost, onTopic, featured, opening, labels)
            }
            // The empty card appears only after this feed has loaded, so an unloaded feed (no
            // entry in loaded) shows no empty state.
            if (list.isEmpty() && loaded[feed] == true) item { EmptyCard() }
            // Post ids must be unique in the list, since LazyColumn rejects duplicate keys.
            items(list.size, key = { list[it].id }) { index ->
                val row = list[index]
                DynamicRow(
                    r = row,
                    onMore = PostAction1(row, scope, posts),
                    onClick = PostAction2(row, onPost),
                    onImage = PostViewerAction(row, viewer),
                    onUser = PostUserAction(onUser, row),
                    onLogin = onLogin,
                    onVideo = PostVideoAction(row, video),
                    onShare = PostShareAction(row, share),
                )
                // Reaching the last post triggers loading of the next page
                if (row.id == list.lastOrNull()?.id) {
                    // Keyed on the id, so the effect runs once per last post; once a page appends,
                    // the new last post starts a fresh effect. It is cancelled if that row leaves
                    // composition.
                    LaunchedEffect(row.id) {
                        PostEffect(feed, ended, pages, scope, posts, sex, distance, nearby)
                    }
                }
            }
        }
    }
}
