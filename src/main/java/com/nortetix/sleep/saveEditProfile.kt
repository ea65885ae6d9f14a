/*
 * Saves the edited profile fields through saveProfile on the IO dispatcher, then returns to the
 * caller's context. There it clears the saving flag and reports the result with AppState.show.
 */
package com.nortetix.sleep

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

internal suspend fun saveEditProfile(
    preview: MutableState<Uri?>,
    context: Context,
    nickname: MutableState<String>,
    signature: MutableState<String>,
    sex: MutableState<String>,
    interests: MutableState<String>,
    birthday: MutableState<Date?>,
    saving: MutableState<Boolean>,
    onDone: () -> Unit
) {
    val result = withContext(Dispatchers.IO) {
        saveProfile(
            preview,
            context,
            nickname,
            signature,
            sex,
            interests,
            birthday
        )
    }
    // Reset before branching, so the flag clears whether the save succeeded or failed.
    saving.value = false
    // onDone runs only here, after the confirmation message.
    result.onSuccess {
        AppState.show("已保存")
        onDone()
    }.onFailure { AppState.show(it.message ?: "保存失败") }
}
