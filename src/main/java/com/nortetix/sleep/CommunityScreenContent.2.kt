package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlin.enums.EnumEntries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own. Every feed page shares the hoisted maps and states, and pages, ended
 * and loaded are kept per Feed.
 */
@Composable
internal fun CommunityScreenContent(
    pager: PagerState,
    feeds: EnumEntries<Feed>,
    scope: CoroutineScope,
    onSearch: () -> Unit,
    onPublish: () -> Unit,
    onLogin: () -> Unit,
    onUser: (String) -> Unit,
    onChat: (String, String) -> Unit,
    posts: SnapshotStateMap<Feed, List<Post>>,
    nearby: MutableState<List<NearUser>>,
    blockVersion: Int,
    loading: MutableState<Boolean>,
    sex: MutableIntState,
    distance: MutableIntState,
    pages: SnapshotStateMap<Feed, Int>,
    ended: SnapshotStateMap<Feed, Boolean>,
    loaded: SnapshotStateMap<Feed, Boolean>,
    refreshing: MutableState<Boolean>,
    onPost: (String) -> Unit,
    onTopic: (String, String) -> Unit,
    featured: MutableState<List<PostComment>>,
    labels: MutableState<List<Pair<String, String>>>,
    opening: MutableState<String>,
    viewer: MutableState<Pair<Post, Int>?>,
    video: MutableState<Post?>,
    share: MutableState<Post?>,
) {
    // Top padding keeps the header below the status bar.
    Column(Modifier.fillMaxSize().padding(top = LocalStatusTop.current)) {
        // Header: title, search field and publish button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "\u793e\u533a",
                color = Jy.Text,
                fontSize = Fs.Title2,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the search pill fill the width between the title and the publish
            // icon. Clip comes before background and clickable so the fill and ripple are round.
            // Padding comes after clickable so the whole pill is tappable.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(CircleShape)
                    .background(Jy.CardSoft)
                    .clickable { onSearch() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is decorative; the hint text beside it carries the meaning.
                Icon(
                    Icons.Filled.Search,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = Jy.Faint
                )
                Spacer(Modifier.width(6.dp))
                // A single line keeps the pill's height fixed when the header is narrow.
                Text(
                    "\u641c\u7d22\u8bdd\u9898/\u7528\u6237",
                    color = Jy.Faint,
                    fontSize = Fs.Subheadline,
                    maxLines = 1
                )
            }
            Spacer(Modifier.width(10.dp))
            Icon(
                SquarePencil,
                contentDescription = "\u53d1\u5e03",
                modifier = Modifier
                    .size(24.dp)
                    .clickable {
                        // Publishing requires a logged-in user
                        if (AppState.loggedIn) onPublish() else onLogin()
                    },
                tint = Jy.PrimarySoft
            )
        }
        // Tab titles come from feeds in the same order as the pager pages, so a tab index is a
        // page index. animateScrollToPage suspends, so it runs in the caller's scope.
        CommunityTabs(pager, feeds.map { it.title }) { index: Int ->
            scope.launch { pager.animateScrollToPage(index) }
        }
        // beyondViewportPageCount = 1 keeps one feed page on each side composed off-screen, so
        // neighbouring feeds are ready while swiping. feeds[page] assumes the pager's page count
        // equals feeds.size; a larger count throws an index error.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1
        ) { page: Int ->
            CommunityPager(
                index = page,
                feed = feeds[page],
                pager = pager,
                scope = scope,
                onLogin = onLogin,
                onUser = onUser,
                onChat = onChat,
                posts = posts,
                nearby = nearby,
                blockVersion = blockVersion,
                loading = loading,
                sex = sex,
                distance = distance,
                pages = pages,
                ended = ended,
                loaded = loaded,
                refreshing = refreshing,
                onPost = onPost,
                onTopic = onTopic,
                featured = featured,
                labels = labels,
                opening = opening,
                viewer = viewer,
                video = video,
                share = share,
            )
        }
    }
}
