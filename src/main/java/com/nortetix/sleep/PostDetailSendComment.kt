package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

/** Posts [text] as a comment on post [id]; [cid] is sent as both commentid and parentid. */
internal class PostDetailSendComment(
    private val id: String,
    private val reply: PostComment?,
    private val text: String,
    private val cid: String,
    private val postState: MutableState<Post?>,
) : suspend (CoroutineScope) -> Result<JSONArray> {
    /**
     * Any exception from building or sending the request becomes a failed Result instead of being
     * thrown.
     */
    override suspend fun invoke(scope: CoroutineScope) = runCatching {
        // Addressed to the replied comment's author, otherwise to the post's author
        val uid = reply?.uid ?: postState.value?.uid ?: "0"
        // Every key is always sent; voice and length go as empty strings and type is fixed at "0".
        val body = mapOf(
            "dynamicid" to id, "touid" to uid, "content" to text, "type" to "0",
            "commentid" to cid, "parentid" to cid, "voice" to "", "length" to "",
        )
        Api.get("Dynamic.setComment", body)
    }
}
