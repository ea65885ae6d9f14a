/*
 * Renders one row of the win list from a JSON item: cover image, title, date, address line and a
 * pill button. The caller's lazy list invokes an instance per index. Tapping the pill writes that
 * item into the shared editing state, so the owner of that state can act on the chosen entry.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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

/**
 * items must cover every index the list asks for. editing belongs to the caller and is only
 * written here, on tap.
 */
class WinListItemContent(val items: List<JSONObject>, val editing: MutableState<JSONObject?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // List.get throws IndexOutOfBoundsException if the index is outside items.
        val item = items[index]
        // Read once so that one blank check sets the address line's text and colour and the
        // button's background.
        val addr = str(item, "address")
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Jy.card).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            RemoteImage(str(item, "cover"), Modifier.size(52.dp), 8.dp)
            // weight(1f) gives this column whatever width is left after the fixed 52.dp image and
            // the button.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(str(item, "title"), color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.Bold)
                Text(str(item, "date"), color = Jy.faint, fontSize = Fs.caption2)
                // A blank address (empty or whitespace only) shows the placeholder text in iosRed;
                // maxLines = 1 keeps long addresses to one line.
                Text(if (addr.isBlank()) "未填写地址" else addr, color = if (addr.isBlank()) iosRed else Jy.text2, fontSize = Fs.caption, maxLines = 1)
            }
            // The button uses Jy.primary only while the address is blank, yet it stays tappable
            // either way; clickable comes before padding, so the padded area also takes taps.
            Text("填写地址", Modifier.clip(CircleShape).background(if (addr.isBlank()) Jy.primary else Jy.cardSoft)
                .clickable { editing.value = item }.padding(horizontal = 10.dp, vertical = 5.dp), color = Color.White, fontSize =                       Fs.caption, fontWeight = FontWeight.Bold)
        }
    }
}
