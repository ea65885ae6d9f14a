/*
 * Renders one search-result row as a function object taking the lazy item scope and an index. The
 * index picks a triple from the list given at construction; the row shows its label, its path text
 * when present, and a click handler built by TopicClick.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

class SearchResultItem(
    private val items: List<Triple<String, String, String>>,
    private val nav: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws; the key is used only for the click handler.
        val (key, label, pathText) = items[index]
        
        // Keyed on nav, key and label, so the same handler survives recomposition until one of
        // them changes.
        val onClick = remember(nav, key, label) { TopicClick(nav, key, label) }
        
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Jy.card)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the label fill the leftover width, keeping the path text at the end.
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = Jy.primarySoft,
                fontSize = Fs.subheadline
            )
            if (pathText.isNotEmpty()) {
                Text(pathText, color = Jy.faint, fontSize = Fs.caption2)
            }
        }
    }
}
