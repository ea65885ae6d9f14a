/*
 * Handles a tap on one chat message by its kind. Post cards call onOpenPost and clip cards
 * navigate. Images and videos open by setting the viewer or video state, sound goes to playSound,
 * and a location opens a map.
 */
package com.nortetix.sleep

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

// 点击一条消息：按类型分发——卡片/图片/语音/视频/位置各自打开对应视图或地图。
class MessageClickAction(
    private val m: ImLine,
    private val context: Context,
    private val onOpenPost: (String) -> Unit,
    private val nav: NavHostController?,
    private val viewer: MutableState<String>,
    private val player: Array<MediaPlayer?>,
    private val scope: CoroutineScope,
    private val playingId: MutableState<String>,
    private val video: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A blank extra or media makes the tap do nothing. Unknown kinds are ignored, and a null
        // nav skips clip navigation.
        when (m.kind) { "card" -> if (m.extra.isNotBlank()) onOpenPost(m.extra)
            "vcard" -> if (m.extra.isNotBlank()) nav?.navigate("clip/${m.extra}")
            "image" -> if (m.media.isNotBlank()) viewer.value = m.media
            "sound" -> playSound(player, scope, playingId, m)
            "video" -> if (m.media.isNotBlank()) video.value = m.media
            "location" -> openMap(context, m.lng, m.lat, m.text) }
    }
}
