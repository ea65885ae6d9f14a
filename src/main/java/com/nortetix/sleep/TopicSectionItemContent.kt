/*
 * Draws one topic chip in a lazy list from a list of (id, name) pairs and reports taps through a
 * remembered click object. The chip is a 36dp capsule on a soft card background that shows the
 * name after a hash sign.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** 话题列表中的一项：圆形胶囊里显示「#话题名」，点按时回调 onTopic(id, name)。 */
@Composable
fun LazyItemScope.TopicSectionItemContent(
    items: List<Pair<String, String>>,
    index: Int,
    onTopic: (String, String) -> Unit
) {
    // Index must be within items; the first value is the id and the second is the shown name.
    val (id, name) = items[index]
    // Keyed on onTopic, id and name, so one click object is reused across recompositions until any
    // of them changes.
    val onClick = remember(onTopic, id, name) { TopicSectionTopicClick(onTopic, id, name) }
    Box(
        Modifier.height(36.dp)
            .clip(CircleShape)
            .background(Jy.cardSoft)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // maxLines = 1 keeps long names to one line inside the fixed height.
        Text("#" + name, color = Jy.text, fontSize = Fs.caption, maxLines = 1)
    }
}
