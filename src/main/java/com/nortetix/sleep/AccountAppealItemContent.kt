/*
 * Renders one penalty record from a list as a card showing its type name with an appeal-state
 * label, the penalty text, the handling time, any platform reply and an appeal button. Fields are
 * read from the JSONObject through str, and the label text and colour come from appealState. The
 * card's only write is the button's click, which sets the shared editing state to this record.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Draws one penalty record of the appeal list; its appeal button puts the record into [editing]. */
private class AccountAppealItemContent(private val items: List<*>, private val editing: MutableState<JSONObject?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException for any entry that is not a JSONObject, and index
        // must lie within items.
        val punish = items[index] as JSONObject
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .glassCard(16.dp)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weight 1f lets the title fill the row's free width, so the state label
                        // sits at the right end.
                        Text(text = str(punish, "type_name"),
                            fontSize = Fs.headline,
                            color = Jy.text,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        // appealState returns a label and its colour, and a blank label is not
                        // drawn.
                        val (state, color) = appealState(punish)
                        if (state.isNotBlank()) {
                            Text(text = state, fontSize = Fs.caption, color = color, fontWeight = FontWeight.Bold)
                        }
                    }
                    Text(text = punishText(punish), fontSize = Fs.subheadline, color = Jy.text2)
                    Text(text = "处置时间 " + str(punish, "addtime"), fontSize = Fs.caption2, color = Jy.faint)
                    // 平台回复
                    if (str(punish, "appeal_reply").isNotBlank()) {
                        Text(text = "平台回复：" + str(punish, "appeal_reply"),
                            fontSize = Fs.caption, color = Jy.accent)
                    }
                    // 可申诉 = appeal_status != "0"
                    if (str(punish, "appeal_status") != "0") {
                        // Clip comes before background so the fill is round, and clickable sits
                        // outside padding so taps on the padded area also count.
                        Text(text = "发起申诉", fontSize = Fs.caption, color = Color.White,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(Jy.primary)
                                .clickable { editing.value = punish }
                                .padding(horizontal = 14.dp, vertical = 6.dp))
                    }
                }
    }
}
