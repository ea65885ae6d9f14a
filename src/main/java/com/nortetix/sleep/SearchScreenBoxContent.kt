/*
 * Draws a search screen as a composable lambda over a box scope: a query field bound to the
 * caller's keyword state, and below it a lazy list of results split into users, topics and posts.
 * Every input is snapshot state owned by the caller. This code only reads that state and writes
 * back into it: it clears the keyword, sets the viewer, video or share state, and replaces the
 * post list. Navigation goes through the supplied controller, and like requests run in the
 * supplied coroutine scope. Filling the result lists happens outside this class.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor keeps references to the state holders rather than their current values, so
 * writes made by the list's callbacks reach the caller and every other reader of the same state.
 */
internal class SearchScreenBoxContent(
    private val onUser: (String) -> Unit,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val onPost: (String) -> Unit,
    private val keyword: MutableState<String>,
    private val users: MutableState<List<NearUser>>,
    private val busy: SnapshotStateMap<String, Boolean>,
    private val topics: MutableState<List<Triple<String, String, String>>>,
    private val dynamics: MutableState<List<Post>>,
    private val viewer: MutableState<Pair<Post, Int>?>,
    private val video: MutableState<Post?>,
    private val share: MutableState<Post?>,
    private val searched: MutableState<Boolean>
) {
    // Search bar on top, results grouped into users, topics and posts below.
    val content: @Composable BoxScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Jy.card)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    Icons.Filled.Search,
                    contentDescription = null,
                    tint = Jy.faint,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(8.dp))
                // Each edit writes straight into keyword. Nothing here queries on keystrokes, so
                // any search on the new text depends on whoever observes keyword.
                PlainField(
                    keyword.value,
                    { keyword.value = it },
                    "搜索用户 / 话题 / 动态",
                    Modifier.weight(1f)
                )
                // The clear icon appears only while there is text. Tapping it empties the keyword
                // but leaves the existing result lists as they are.
                if (keyword.value.isNotEmpty()) Icon(
                    Icons.Filled.Cancel,
                    contentDescription = "清除",
                    tint = Jy.faint,
                    modifier = Modifier
                        .size(18.dp)
                        .clickable {
                            keyword.value = ""
                        })
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // A section and its header appear only when that list is non-empty, so an empty
                // category leaves no stray heading.
                if (users.value.isNotEmpty()) {
                    item { Text("用户", color = Jy.faint, fontSize = Fs.caption) }
                    // Keys carry a per-section prefix ("u", "t", "d") because lazy-list keys must
                    // be unique across the whole column, and a user, topic and post could share a
                    // raw id. Each row builds a new SearchUserItem and passes it the full user
                    // list and its state.
                    items(users.value.size, key = { "u" + users.value[it].id }) { i ->
                        with(SearchUserItem(users.value, onUser, busy, nav, scope, users)) { Item(i) }
                    }
                }
                if (topics.value.isNotEmpty()) {
                    item { Text("话题", color = Jy.faint, fontSize = Fs.caption) }
                    // Each topic triple is read with first as the identifier used in the key and
                    // route, and second as the display name. The third element is not used here.
                    items(topics.value, key = { "t" + it.first }) { topic ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Jy.card)
                                .clickable {
                                    // The route is "topic/<first>/<name>", where the name falls
                                    // back to first when second is empty. For example, ("42", "",
                                    // x) navigates to "topic/42/42". Only the name is URL-encoded,
                                    // and form encoding turns spaces into "+"; first is inserted
                                    // unencoded.
                                    nav.navigate("topic/" + topic.first + "/" + URLEncoder.encode(
                                            topic.second.ifEmpty { topic.first },
                                            "UTF-8"
                                        ))
                                }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(
                                Icons.Filled.Tag,
                                contentDescription = null,
                                tint = Jy.text,
                                modifier = Modifier.size(20.dp)
                            )
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(
                                    2.dp
                                )
                            ) {
                                // Uses the same fallback name as the route, prefixed with "#", and
                                // shows the raw identifier below it in smaller text.
                                Text(
                                    "# ${topic.second.ifEmpty { topic.first }}",
                                    color = Jy.text,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    topic.first,
                                    color = Jy.faint,
                                    fontSize = 10.sp
                                )
                            }
                            Icon(
                                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                contentDescription = null,
                                tint = Jy.faint
                            )
                        }
                    }
                }
                if (dynamics.value.isNotEmpty()) {
                    item { Text("动态", color = Jy.faint, fontSize = Fs.caption) }
                    // The positional lambdas, in order, do the following: open the post by id;
                    // open the viewer at a given index; open the media; set share state; drop this
                    // post from the shown list by id, locally only; navigate to login.
                    items(dynamics.value, key = { "d" + it.id }) { post ->
                        PostCard(post, scope, { onPost(post.id) }, { index -> viewer.value = Pair(post, index) }, {
                            // Video posts go to the video state, and any other post opens the
                            // viewer at index 0.
                            if (post.isVideo) video.value =
                                post else viewer.value =
                                Pair(post, 0)
                        }, { share.value = post }, { dynamics.value = dynamics.value.filter { it.id != post.id } },
                            { nav.navigate("login") }, onUser, onLike = {
                            // The list is replaced rather than mutated, so the state change
                            // triggers recomposition; a null result (logged out, failure) keeps it.
                            scope.launch { CommunityApi.liked(dynamics.value, post)?.let { dynamics.value = it } }
                        })
                    }
                }
                // The empty-state line also requires searched, so a fresh screen with no query
                // shows nothing rather than "no results". Once searched is true, all three lists
                // must be empty for the line to appear.
                if (searched.value && users.value.isEmpty() && topics.value.isEmpty() && dynamics.value.isEmpty()) {
                    item { Text("没有找到相关内容", color = Jy.faint, fontSize = Fs.footnote) }
                }
            }
        }
    }
}
