/*
 * Uploads an optional cover image, then calls Radio.createChannel with the name, intro and cover
 * path, and returns the new channel id.
 */
package com.nortetix.sleep

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// Any failure yields an empty string: an empty cover path or an empty channel id.
internal suspend fun createChannelId(
    context: Context,
    name: String,
    cover: MutableState<Uri?>,
    intro: MutableState<String>,
): String {
    // With no cover, the upload is skipped; if the upload fails, the path is empty and creation
    // still goes ahead.
    val coverPath = createChannelSheetCover(cover)?.let { uri ->
        runCatching {
            Api.uploadImage(context, uri, "cover.jpg").optString("path")
        }.getOrDefault("")
    } ?: ""
    return runCatching {
        val created = Api.get(
            "Radio.createChannel",
            mapOf(
                "name" to name,
                "intro" to createChannelSheetIntro(intro),
                "image" to coverPath,
            ),
        ).optJSONObject(0)
        // Only the first element of the response array is read; a missing object or null id yields
        // an empty string.
        created?.str("channel_id").orEmpty()
    }.getOrDefault("")
}
