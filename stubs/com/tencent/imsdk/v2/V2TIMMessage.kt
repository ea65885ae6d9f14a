// Stand-in for Tencent IM (com.tencent.imsdk.v2, not served on Maven Central): message, element
// and conversation types with the fields Im.kt reads.
package com.tencent.imsdk.v2

import java.io.File

open class V2TIMElem {
    class V2ProgressInfo(val currentSize: Long, val totalSize: Long)
}

class V2TIMTextElem(val text: String?) : V2TIMElem()

class V2TIMImageElem(val path: String?) : V2TIMElem() {
    /**
     * Always empty here, whereas the Tencent IM SDK lists an uploaded image's original, thumbnail
     * and large versions.
     */
    val imageList: List<V2TIMImage> = emptyList()
    class V2TIMImage(val url: String?)
}

/** [data] is the uploaded sound; a receiver's copy has no local [path] and downloads it. */
class V2TIMSoundElem(val path: String?, val duration: Int, internal val data: ByteArray?) : V2TIMElem() {
    /**
     * Writes the sender's in-memory bytes instead of downloading from Tencent's servers as the SDK
     * does.
     */
    fun downloadSound(path: String, callback: V2TIMDownloadCallback) {
        val bytes = data ?: return callback.onError(6017, "sound not uploaded")
        runCatching { File(path).apply { parentFile?.mkdirs() }.writeBytes(bytes) }
            .onSuccess {
                callback.onProgress(V2ProgressInfo(bytes.size.toLong(), bytes.size.toLong()))
                callback.onSuccess()
            }
            .onFailure { callback.onError(6022, it.message) }
    }
}

class V2TIMVideoElem(val videoPath: String?, val duration: Int) : V2TIMElem()

class V2TIMLocationElem(val desc: String?, val longitude: Double, val latitude: Double) : V2TIMElem()

class V2TIMCustomElem(val data: ByteArray?, val description: String?, val extension: ByteArray?) : V2TIMElem()

class V2TIMMessage internal constructor(val elemType: Int) {
    var msgID: String? = null; internal set
    /** The other side of the one-to-one chat. */
    var userID: String? = null; internal set
    var faceUrl: String? = null; internal set
    var timestamp: Long = 0; internal set
    var random: Long = 0; internal set
    var status: Int = V2TIM_MSG_STATUS_SENDING; internal set
    var isSelf: Boolean = true; internal set
    var textElem: V2TIMTextElem? = null; internal set
    var imageElem: V2TIMImageElem? = null; internal set
    var soundElem: V2TIMSoundElem? = null; internal set
    var videoElem: V2TIMVideoElem? = null; internal set
    var locationElem: V2TIMLocationElem? = null; internal set
    var customElem: V2TIMCustomElem? = null; internal set

    /** The receiver's copy of a sent message. */
    internal fun inbound(sender: String) = V2TIMMessage(elemType).also {
        it.msgID = msgID; it.userID = sender; it.timestamp = timestamp; it.random = random
        it.status = status; it.isSelf = false; it.textElem = textElem; it.imageElem = imageElem
        it.soundElem = soundElem?.let { s -> V2TIMSoundElem(null, s.duration, s.data) }
        it.videoElem = videoElem; it.locationElem = locationElem; it.customElem = customElem
    }

    companion object {
        const val V2TIM_ELEM_TYPE_TEXT = 1
        const val V2TIM_ELEM_TYPE_CUSTOM = 2
        const val V2TIM_ELEM_TYPE_IMAGE = 3
        const val V2TIM_ELEM_TYPE_SOUND = 4
        const val V2TIM_ELEM_TYPE_VIDEO = 5
        const val V2TIM_ELEM_TYPE_LOCATION = 7
        const val V2TIM_MSG_STATUS_SENDING = 1
        const val V2TIM_MSG_STATUS_SEND_SUCC = 2
        const val V2TIM_MSG_STATUS_SEND_FAIL = 3
        const val V2TIM_MSG_STATUS_LOCAL_REVOKED = 6
    }
}

class V2TIMConversation internal constructor(
    val userID: String?, val lastMessage: V2TIMMessage?, val unreadCount: Int,
) {
    /**
     * Always null here; the SDK gives the conversation's display name, falling back to the peer's
     * userID.
     */
    val showName: String? = null
    val faceUrl: String? = null
}

class V2TIMConversationResult internal constructor(val conversationList: List<V2TIMConversation>?)

class V2TIMSDKConfig

class V2TIMOfflinePushInfo
