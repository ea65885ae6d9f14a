/*
 * Draws a 250dp user-page header as a lazy-list item: a remote background image, or a fixed
 * two-colour gradient when none is set, under a darkening scrim, with the avatar, name and id
 * pinned to the bottom edge. The class only holds state references and values handed in by the
 * caller. Reading extraState and avatarState inside the composable makes the banner redraw when
 * they change, and an avatar tap reports back by writing to viewerState.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/** 用户主页头部横幅：背景图（或渐变）+ 底部头像、昵称与近屿号。点击头像打开大图查看。 */
class UserPageItem(
    private val extraState: MutableState<JSONObject?>,
    private val avatarState: MutableState<String>,
    private val viewerState: MutableState<Pair<List<String>, Int>?>,
    private val shownName: String,
    private val uid: String,
) {
    @Composable
    fun LazyItemScope.Compose() {
        Box(Modifier.fillMaxWidth().height(250.dp)) {
            // When extraState is null the safe call yields null, and orEmpty turns any null into
            // an empty string, which takes the gradient branch below.
            val bg = extraState.value?.str("bg").orEmpty()
            if (bg.isNotBlank()) {
                RemoteImage(bg, Modifier.fillMaxSize(), 0.dp)
            } else {
                Box(Modifier.fillMaxSize()
                    .background(Brush.linearGradient(listOf(Color(0xFF3B3566), Color(0xFF1E2A3A)))))
            }
            // Drawn after the background so it overlays it; the three colours are spread evenly,
            // so the top half stays clear and the bottom half fades to 60% black behind the white
            // text.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(
                Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.6f)))))
            // 头像 + 近屿号：固定在底部
            Row(Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.clip(CircleShape).border(2.dp, Color.White.copy(alpha = 0.85f), CircleShape)
                    .clickable {
                        // A blank avatar URL makes the tap do nothing, leaving viewerState
                        // untouched.
                        if (avatarState.value.isNotBlank())
                            // The pair is the list of image URLs and the starting index, here a
                            // single image at 0.
                            viewerState.value = listOf(avatarState.value) to 0
                    }) { Avatar(avatarState.value, 76) }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(shownName, fontSize = Fs.title2, fontWeight = FontWeight.Bold, color = Color.White,
                        maxLines = 1)
                    // Clip comes before background so the dark fill takes the pill shape, and
                    // padding after it keeps the text inside the pill.
                    Text("近屿号 $uid", fontSize = Fs.caption, color = Color.White.copy(alpha = 0.85f),
                        modifier = Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.3f))
                            .padding(horizontal = 8.dp, vertical = 2.dp))
                }
            }
        }
    }
}
