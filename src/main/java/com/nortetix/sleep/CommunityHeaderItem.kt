/*
 * Renders the community header as a column with a horizontally scrolling featured-comment row and
 * a hot-topic row, each shown only when its list is non-empty. The three MutableState fields are
 * shared with the caller. Tapping a featured card fetches its post on the IO dispatcher. While
 * that fetch runs, opening holds the card's dynamic id, so further taps are ignored. A fetched
 * post goes through openPost, which caches it and then navigates by id. A failed or empty fetch
 * shows a message instead.
 */
package com.nortetix.sleep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 社区头区:头条+热门话题,各自仅在数据存在时渲染 */
class CommunityHeaderItem(
    private val scope: CoroutineScope,
    private val onPost: (String) -> Unit,
    private val onTopic: (String, String) -> Unit,
    private val featured: MutableState<List<PostComment>>,
    private val opening: MutableState<String?>,
    private val labels: MutableState<List<Pair<String, String>>>
) {
    /**
     * Must be called inside a lazy list item, because it is declared as an extension on
     * LazyItemScope.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (featured.value.isNotEmpty()) {
                FeaturedSection(featured.value, opening.value) { c ->
                    // 头条评论对应一条动态:用 dynamicid 取真实帖子,取不到再提示
                    if (c.dynamicId.isNotBlank() && opening.value == null) {
                        // Setting opening before launching acts as a one-at-a-time guard: while it
                        // is non-null, taps on any card are dropped, and cards with a blank id
                        // never start a fetch.
                        opening.value = c.dynamicId
                        scope.launch {
                            val post = withContext(Dispatchers.IO) {
                                runCatching {
                                    // An exception from the request or from Post.from becomes null
                                    // through runCatching, and an empty response array also yields
                                    // null, so every failure reaches the same message below.
                                    Api.get("Dynamic.getDynamic", mapOf("dynamicid" to c.dynamicId))
                                        .optJSONObject(0)?.let { Post.from(it) }
                                }.getOrNull()
                            }
                            // The guard is cleared before branching, so it is released whether or
                            // not the post was found.
                            opening.value = null
                            if (post != null) openPost(onPost, post)
                            else AppState.show("动态不存在或已删除")
                        }
                    }
                }
            }
            // Only the first 10 pairs are passed on: with 25 labels, indices 0 to 9 are shown.
            if (labels.value.isNotEmpty()) TopicSection(labels.value.take(10), onTopic)
        }
    }
}

/** 头条：横向滑动的精选评论卡，点卡打开所在动态 */
@Composable
internal fun FeaturedSection(items: List<PostComment>, opening: String?, onOpen: (PostComment) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HeaderTitle("头条")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each comment index becomes one lazy item, and the current opening id is passed into
            // every item.
            items(items.size, contentType = FeaturedItemContentType(FeaturedNoContentType, items)) { i ->
                FeaturedSectionItem(items, onOpen, opening)(this, i)
            }
        }
    }
}

/** 热门话题：横向一排「#话题」胶囊 */
@Composable
internal fun TopicSection(labels: List<Pair<String, String>>, onTopic: (String, String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HeaderTitle("热门话题")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The key lambda picks each pair's first element, and the count comes from the list
            // after it was cut to 10.
            items(
                labels.size,
                key = TopicSectionItemKey({ it.first }, labels),
                contentType = TopicSectionItemContentType(TopicSectionNoContentType, labels)
            ) { i -> TopicSectionItemContent(labels, i, onTopic) }
        }
    }
}

/**
 * The 16dp horizontal padding matches the rows' content padding, so titles line up with the first
 * card.
 */
@Composable
private fun HeaderTitle(text: String) =
    Text(text, Modifier.padding(horizontal = 16.dp), color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.SemiBold)
