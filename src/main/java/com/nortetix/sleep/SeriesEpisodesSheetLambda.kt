/*
 * Renders a full-screen episode picker: a drag handle, a title bar with a close button, and a
 * scrolling list of the given episodes. The class only holds the title, the playing episode's id,
 * the list and two callbacks, and it never changes which episode is current. The caller must pass
 * a new currentId to move the highlight. Whenever currentId changes, including the first time it
 * composes, the list jumps to bring the current episode into view.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** [SeriesEpisodesSheet] 选集 sheet：剧集列表，当前集高亮，点击切集；打开时自动滚到当前集。 */
internal class SeriesEpisodesSheetLambda(
    private val title: String,
    private val currentId: String,
    private val episodes: List<SleepClip>,
    private val onSelect: (SleepClip) -> Unit,
    private val onClose: () -> Unit,
) {
    @Composable
    fun Content() {
        NightBackground()
        Column(Modifier.fillMaxSize()) {
            // 拖动指示条
            Box(Modifier.fillMaxWidth().padding(top = 5.dp), contentAlignment = Alignment.Center) {
                Box(
                    Modifier.size(36.dp, 5.dp).clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.3f)),
                )
            }
            // The close button only calls onClose, so hiding the sheet is left to whoever supplied
            // that callback.
            NavBar(
                title = title,
                leading = { ChromeButton(onClick = onClose) { CloseGlyph(ChromeGlyph) } },
            )
            // The state is remembered across recompositions, so the scroll position survives them,
            // and the effect below uses it to move the list.
            val listState = rememberLazyListState()
            // 打开时把当前集滚到中部
            LaunchedEffect(currentId) {
                // indexOfFirst gives -1 when no episode has currentId, as with an empty list, and
                // then the list is left where it is.
                val currentIndex = episodes.indexOfFirst { it.id == currentId }
                // The offset is in pixels, not dp. A negative value places the item below the top
                // edge. With index 20, episode 20 lands about 160 px down, with earlier episodes
                // visible above it.
                if (currentIndex >= 0) listState.scrollToItem(currentIndex, -160)
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by episode id, so ids must be unique, because LazyColumn rejects
                // repeated keys.
                itemsIndexed(episodes, key = { _, e -> e.id }) { idx, ep ->
                    val isCurrent = ep.id == currentId
                    // The clip comes before the background and border so both follow the rounded
                    // corners. The click comes before the padding so the whole padded row
                    // responds. Other rows get a transparent 1 dp border, so every row has the
                    // same size.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (isCurrent) Jy.cardSoft else Jy.card)
                            .border(
                                1.dp,
                                if (isCurrent) Jy.accent.copy(alpha = 0.6f) else Color.Transparent,
                                RoundedCornerShape(12.dp),
                            )
                            .clickable { onSelect(ep) }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        if (isCurrent) {
                            Icon(
                                Icons.Filled.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = Jy.accent,
                            )
                        } else {
                            // This is the 1-based position in the list: the third row shows 3,
                            // whatever the episode's own numbering is.
                            Text(
                                (idx + 1).toString(),
                                modifier = Modifier.width(18.dp),
                                color = Jy.faint,
                                fontSize = Fs.caption,
                            )
                        }
                        // The weight lets the title take the width left over. maxLines = 1 keeps
                        // long titles to one line beside the trailing label.
                        Text(
                            text = ep.title,
                            modifier = Modifier.weight(1f),
                            color = if (isCurrent) Jy.accent else Jy.text,
                            fontSize = Fs.subheadline,
                            maxLines = 1,
                        )
                        // The "playing" label appears only on the row whose id matches currentId.
                        if (isCurrent) {
                            Text(
                                "播放中",
                                color = Jy.accent,
                                fontSize = Fs.caption2,
                            )
                        }
                    }
                }
            }
        }
    }
}
