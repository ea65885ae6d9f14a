/*
 * Draws the nearby-list filter header as a lazy-list item, with a sex chip row, a distance chip
 * row and a caption. It keeps no state of its own: the selected codes come from the caller, and
 * each chip tap reports its code through onSex or onDistance, so a chip only shows as selected
 * once the caller passes the new value back in.
 */
package com.nortetix.sleep

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class NearbyFilterItem(private val sex: Int, private val onSex: (Int) -> Unit, private val distance: Int, private val onDistance: (Int) -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("性别", color = Jy.faint, fontSize = Fs.caption)
                    // Codes 0, 1 and 2 stand for all, male and female, and a chip is selected when
                    // its code equals sex.
                    listOf(0 to "全部", 1 to "男", 2 to "女").forEach { (value, label) ->
                        FilterChip(label, sex == value, { onSex(value) })
                    }
                }
                // Only this row scrolls horizontally, since it holds a caption plus five chips.
                Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("距离", color = Jy.faint, fontSize = Fs.caption)
                    // Distance codes are kilometre radii, with 0 meaning no limit; for example,
                    // tapping the 5km chip calls onDistance(5).
                    listOf(0 to "不限", 1 to "1km", 5 to "5km", 10 to "10km", 50 to "50km").forEach { (value, label) ->
                        FilterChip(label, distance == value, { onDistance(value) })
                    }
                }
                // This caption is fixed text, and no sorting is done here.
                Text("已按距离由近到远推荐", color = Jy.faint, fontSize = Fs.caption2)
            }
    }
}
