/*
 * Saves profile edits held in Compose state. It uploads an optional avatar first, then sends one
 * batched field update, then refreshes app state. Because everything runs inside runCatching, a
 * throw at any step skips the steps after it and returns a failed Result.
 */
package com.nortetix.sleep

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.Date

fun saveProfile(
    preview: MutableState<Uri?>,
    context: Context,
    nickname: MutableState<String>,
    signature: MutableState<String>,
    sex: MutableState<String>,
    interests: MutableState<String>,
    birthday: MutableState<Date?>
): Result<Unit> = runCatching {
    // The upload must finish first, since its returned path is what updateAvatar stores. With no
    // preview, no upload happens.
    preview.value?.let { uri ->
        val up = Api.uploadImage(context, uri, "avatar.jpg")
        Api.get("User.updateAvatar", mapOf("avatar" to up.optString("path")))
    }
    val nick = nickname.value.trim()
    val fields =
        JSONObject()
            .put("signature", signature.value)
            .put("sex", sex.value)
            .put("interests", interests.value)
    // Birthday is sent in Unix seconds, and only when one is set.
    birthday.value?.let { fields.put("birthday", (it.time / 1000).toString()) }
    // A nickname that is empty after trimming is left out of the fields.
    if (nick.isNotEmpty()) fields.put("user_nickname", nick)
    Api.get("User.updateFields", mapOf("fields" to fields.toString()))
    // This runs only after every earlier request returned without throwing.
    AppState.refresh()
}
