/*
 * Renders one saved address as a rounded card in a lazy list: name, phone, an optional default
 * badge, the full address text, and edit and delete icons. invoke takes the row at index i of the
 * list given to the constructor. The shared editing and rows states, along with coroutineScope,
 * are owned by the caller and only handed on to the click actions built for that row.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * items is the list that invoke indexes into; editing and rows are passed to the edit and delete
 * actions.
 */
class AddressBookItem(private val items: List<AddressRow>, private val coroutineScope: CoroutineScope, private val editing: MutableState<AddressRow?>, private val rows: MutableState<List<AddressRow>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            // i must be a valid index into items, or this lookup throws.
            val r = items[i]
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Jy.card)
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // weight(1f) lets the text column take all leftover width, so the two 20dp icons
                // stay pinned at the right edge.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(r.name, color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.Bold)
                        Text(r.phone, color = Jy.text2, fontSize = Fs.caption)
                        // The badge appears only when isDefault is exactly the string "1"; any
                        // other value shows nothing.
                        if (r.isDefault == "1") Text("默认", modifier = Modifier.clip(CircleShape).background(Jy.accent).padding(horizontal = 6.dp, vertical = 2.dp), fontSize = Fs.caption2, color = Color.White)
                    }
                    Text(r.full, color = Jy.text2, fontSize = Fs.caption, maxLines = 2)
                }
                // remember(r) reuses the same click handler until the row changes. A null
                // indication means the tap shows no ripple.
                Icon(Icons.Filled.Edit, "编辑", tint = Jy.primarySoft, modifier = Modifier.size(20.dp).clickable(remember { MutableInteractionSource() }, null, onClick = remember(r) { AddressBookEditAction(r, editing) }))
                // Keyed on both scope and row, so either changing rebuilds the delete action.
                Icon(Icons.Outlined.Delete, "删除", tint = iosRed, modifier = Modifier.size(20.dp).clickable(remember { MutableInteractionSource() }, null, onClick = remember(coroutineScope, r) { AddressBookDeleteAction(coroutineScope, r, rows) }))
            }
    }
}
