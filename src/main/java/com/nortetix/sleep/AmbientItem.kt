/*
 * Builds an ambient sound entry from JSON fields read via str; when audio_url is blank, href
 * supplies the audio URL instead.
 */
package com.nortetix.sleep

import org.json.JSONObject

data class AmbientItem(
    val id: String,
    val name: String,
    val icon: String,
    val audioUrl: String
) {
    companion object {
        fun from(o: JSONObject): AmbientItem {
            val url = str(o, "audio_url")
            return AmbientItem(str(o, "id"), str(o, "name"), str(o, "icon"),
                url.ifBlank { str(o, "href") })
        }
    }
}
