// Stand-in for Tencent IM (com.tencent.imsdk.v2, not served on Maven Central; the real AAR needs
// its native libraries and Tencent's servers). A working one-to-one chat service held in memory
// for the whole process, with only the members Im.kt calls: one account logged in at a time
// (the user sig is taken as given); a message sent to another account lands in that account's
// history and unread count, and reaches the message and conversation listeners once that account
// is logged in.
package com.tencent.imsdk.v2

import android.content.Context
import java.io.File

/** One account's side of the service: its chats by peer, unread counts and undelivered events. */
internal class ImAccount {
    val chats = linkedMapOf<String, MutableList<V2TIMMessage>>()
    val unread = mutableMapOf<String, Int>()
    val pendingMessages = mutableListOf<V2TIMMessage>()
    val pendingRevokes = mutableListOf<String>()

    fun conversations(peers: Collection<String> = chats.keys) = peers.filter(chats::containsKey)
        .map { V2TIMConversation(it, chats.getValue(it).lastOrNull(), unread[it] ?: 0) }
        .sortedByDescending { it.lastMessage?.timestamp ?: 0 }.toMutableList()

    companion object {
        private val all = mutableMapOf<String, ImAccount>()
        fun of(userID: String) = all.getOrPut(userID) { ImAccount() }
    }
}

class V2TIMManager private constructor() {
    private var inited = false
    internal var me: String? = null; private set

    val loginStatus: Int get() = if (me != null) V2TIM_STATUS_LOGINED else V2TIM_STATUS_LOGOUT

    fun initSDK(context: Context, sdkAppID: Int, config: V2TIMSDKConfig): Boolean {
        inited = true
        return true
    }

    fun login(userID: String, userSig: String, callback: V2TIMCallback) {
        if (!inited) return callback.onError(6013, "sdk not init")
        if (userID.isBlank() || userSig.isBlank()) return callback.onError(6017, "invalid userID or userSig")
        me = userID
        callback.onSuccess()
        getMessageManager().flush(userID)
    }

    fun logout(callback: V2TIMCallback) {
        me = null
        callback.onSuccess()
    }

    /** The account logged in now, or null after reporting 6014 to [fail]. */
    internal fun account(fail: (Int, String) -> Unit): ImAccount? =
        me?.let(ImAccount::of) ?: null.also { fail(6014, "not logged in") }

    companion object {
        const val V2TIM_STATUS_LOGINED = 1
        const val V2TIM_STATUS_LOGOUT = 3
        private val instance = V2TIMManager()
        private val messages = V2TIMMessageManager()
        private val conversations = V2TIMConversationManager()
        @JvmStatic fun getInstance() = instance
        @JvmStatic fun getMessageManager() = messages
        @JvmStatic fun getConversationManager() = conversations
    }
}

class V2TIMMessageManager internal constructor() {
    private val listeners = mutableListOf<V2TIMAdvancedMsgListener>()
    private var seq = 0L

    fun addAdvancedMsgListener(listener: V2TIMAdvancedMsgListener) { listeners += listener }

    fun createTextMessage(text: String): V2TIMMessage? =
        V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_TEXT).apply { textElem = V2TIMTextElem(text) }

    fun createImageMessage(imagePath: String): V2TIMMessage? =
        V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE).apply { imageElem = V2TIMImageElem(imagePath) }

    /** The sound file is read now: that is what the receiver downloads. */
    fun createSoundMessage(soundPath: String, duration: Int): V2TIMMessage? =
        V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_SOUND).apply {
            soundElem = V2TIMSoundElem(soundPath, duration, File(soundPath).takeIf { it.isFile }?.readBytes())
        }

    fun createLocationMessage(desc: String, longitude: Double, latitude: Double): V2TIMMessage? =
        V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_LOCATION).apply { locationElem = V2TIMLocationElem(desc, longitude, latitude) }

    fun createCustomMessage(data: ByteArray, description: String, extension: ByteArray): V2TIMMessage? =
        V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM).apply { customElem = V2TIMCustomElem(data, description, extension) }

    fun sendMessage(
        message: V2TIMMessage, receiver: String?, groupID: String?, priority: Int, onlineUserOnly: Boolean,
        offlinePushInfo: V2TIMOfflinePushInfo?, callback: V2TIMSendCallback<V2TIMMessage>,
    ): String? {
        val me = V2TIMManager.getInstance().me
        val mine = V2TIMManager.getInstance().account(callback::onError) ?: return null
        val fileMissing = message.soundElem?.let { it.data == null }
            ?: message.imageElem?.let { !File(it.path.orEmpty()).isFile } ?: false
        if (receiver.isNullOrBlank() || fileMissing) {
            message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL
            callback.onError(6017, if (fileMissing) "file not found" else "invalid receiver")
            return null
        }
        message.msgID = "$me-${++seq}-${System.nanoTime()}"
        message.userID = receiver
        message.timestamp = System.currentTimeMillis() / 1000
        message.random = seq
        message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC
        mine.chats.getOrPut(receiver) { mutableListOf() } += message
        val copy = message.inbound(me!!)
        ImAccount.of(receiver).apply {
            chats.getOrPut(me) { mutableListOf() } += copy
            unread[me] = (unread[me] ?: 0) + 1
            pendingMessages += copy
        }
        callback.onProgress(100)
        callback.onSuccess(message)
        V2TIMManager.getConversationManager().changed(mine, listOf(receiver))
        if (receiver == me) flush(me)
        return message.msgID
    }

    /** Newest first, older than [lastMsg] when one is given. */
    fun getC2CHistoryMessageList(
        userID: String, count: Int, lastMsg: V2TIMMessage?, callback: V2TIMValueCallback<MutableList<V2TIMMessage>>,
    ) {
        val mine = V2TIMManager.getInstance().account(callback::onError) ?: return
        val chat = mine.chats[userID].orEmpty()
        val end = lastMsg?.let { chat.indexOf(it) }?.takeIf { it >= 0 } ?: chat.size
        callback.onSuccess(chat.subList(0, end).asReversed().take(count).toMutableList())
    }

    fun markC2CMessageAsRead(userID: String, callback: V2TIMCallback) {
        val mine = V2TIMManager.getInstance().account(callback::onError) ?: return
        mine.unread.remove(userID)
        callback.onSuccess()
        V2TIMManager.getConversationManager().changed(mine, listOf(userID))
    }

    /** Deletes the messages from this account's side only. */
    fun deleteMessages(messages: List<V2TIMMessage>, callback: V2TIMCallback) {
        val mine = V2TIMManager.getInstance().account(callback::onError) ?: return
        val ids = messages.mapNotNull { it.msgID }.toSet()
        mine.chats.values.forEach { chat -> chat.removeAll { it.msgID in ids } }
        callback.onSuccess()
    }

    /** Only the sender revokes, within two minutes; both sides then hold it as revoked. */
    fun revokeMessage(msg: V2TIMMessage, callback: V2TIMCallback) {
        val me = V2TIMManager.getInstance().me
        V2TIMManager.getInstance().account(callback::onError) ?: return
        val peer = msg.userID.orEmpty()
        when {
            !msg.isSelf || msg.status != V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC -> return callback.onError(6017, "message cannot be revoked")
            System.currentTimeMillis() / 1000 - msg.timestamp > 120 -> return callback.onError(20016, "revoke time limit exceeded")
        }
        msg.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED
        ImAccount.of(peer).apply {
            chats[me!!]?.filter { it.msgID == msg.msgID }?.forEach { it.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED }
            pendingRevokes += msg.msgID!!
        }
        callback.onSuccess()
        if (peer == me) flush(me)
    }

    /** Hands what reached [userID] while it was away to the listeners. */
    internal fun flush(userID: String) {
        val account = ImAccount.of(userID)
        val arrived = account.pendingMessages.toList().also { account.pendingMessages.clear() }
        val revoked = account.pendingRevokes.toList().also { account.pendingRevokes.clear() }
        arrived.forEach { m -> listeners.forEach { it.onRecvNewMessage(m) } }
        revoked.forEach { id -> listeners.forEach { it.onRecvMessageRevoked(id) } }
        if (arrived.isNotEmpty()) V2TIMManager.getConversationManager().changed(account, arrived.mapNotNull { it.userID }.distinct())
    }
}

class V2TIMConversationManager internal constructor() {
    private val listeners = mutableListOf<V2TIMConversationListener>()

    fun addConversationListener(listener: V2TIMConversationListener) { listeners += listener }

    fun getConversationList(nextSeq: Long, count: Int, callback: V2TIMValueCallback<V2TIMConversationResult>) {
        val mine = V2TIMManager.getInstance().account(callback::onError) ?: return
        callback.onSuccess(V2TIMConversationResult(mine.conversations().drop(nextSeq.toInt()).take(count)))
    }

    /** Removes the chat ("c2c_" + peer) and its unread count from this account's side. */
    fun deleteConversation(conversationID: String, callback: V2TIMCallback) {
        val mine = V2TIMManager.getInstance().account(callback::onError) ?: return
        val peer = conversationID.removePrefix("c2c_")
        if (mine.chats.remove(peer) == null) return callback.onError(6017, "conversation not found")
        mine.unread.remove(peer)
        callback.onSuccess()
    }

    internal fun changed(account: ImAccount, peers: List<String>) {
        val list = account.conversations(peers)
        // Only the account logged in hears about its conversations.
        if (account !== V2TIMManager.getInstance().me?.let(ImAccount::of)) return
        listeners.forEach { it.onConversationChanged(list) }
    }
}
