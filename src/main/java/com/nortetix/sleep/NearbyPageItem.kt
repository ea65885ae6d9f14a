/*
 * Renders a rounded, brand-coloured card for starting a random encounter. It has a header row with
 * a title, a caption and a start button, and a second row of sex-filter chips. The composable
 * keeps no state of its own: it reads and writes the caller's MutableIntState and MutableState
 * holders, so taps here recompose any code that reads them. Starting an encounter checks
 * AppState.loggedIn and calls onLogin instead when the user is not logged in.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun NearbyPageItem(
    onLogin: () -> Unit,
    online: MutableIntState,
    encounter: MutableState<Boolean>,
    encounterSex: MutableIntState,
) {
    // Padding before the clip acts as the outer margin, and padding after the background is inner
    // spacing, so the brand colour fills only the rounded area between them.
    Column(
        Modifier
            .padding(horizontal = 12.dp, vertical = 0.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Jy.brand)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    "星空奇遇",
                    color = Color.White,
                    fontSize = Fs.headline,
                    fontWeight = FontWeight.Bold
                )
                // The caption depends on the count: with online.intValue = 5 it shows the sentence
                // containing 5, and with 0 or a negative value it falls back to text with no
                // number.
                Text(
                    if (online.intValue > 0) "${online.intValue} 位星友正在星空，来一场不期而遇"
                    else "和同一片星空下的星友，来一场不期而遇",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = Fs.caption
                )
            }
            Spacer(Modifier.width(14.dp))
            Text(
                "开始奇遇",
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable {
                        // AppState.loggedIn is read at tap time rather than at composition; this
                        // block only ever sets encounter to true and never resets it.
                        if (!AppState.loggedIn) onLogin() else encounter.value = true
                    }
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                color = Jy.primary,
                fontSize = Fs.subheadline,
                fontWeight = FontWeight.Bold
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each pair maps a stored value to its chip label. Only a chip whose value equals
            // encounterSex is highlighted, so a value outside 0 to 2 highlights none.
            listOf(0 to "不限", 1 to "男", 2 to "女").forEach { (v, n) ->
                val on = encounterSex.intValue == v
                Text(n,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (on) Color.White else Color.White.copy(alpha = 0.16f))
                        .clickable { encounterSex.intValue = v }
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    color = if (on) Jy.primary else Color.White.copy(alpha = 0.9f),
                    fontSize = Fs.caption2,
                    fontWeight = FontWeight.Bold)
            }
            // The weighted spacer takes the leftover width, which pushes the trailing label to the
            // row's end.
            Spacer(Modifier.weight(1f))
            Text("漂流瓶式奇遇", color = Color.White.copy(alpha = 0.7f), fontSize = Fs.caption2)
        }
    }
}
