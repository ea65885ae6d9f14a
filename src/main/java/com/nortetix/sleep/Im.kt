/*
 * Wraps the Tencent IM SDK as a singleton holding Compose-observable chat state: login readiness,
 * a sorted conversation list, and counters that change when messages arrive or are revoked. setup
 * must run once to register SDK listeners, and those listeners call refresh whenever messages or
 * conversations change. refresh rebuilds the list from the SDK, then enrichNames fills in missing
 * nicknames and avatars through User.getPmUserInfo. Every send goes through deliver, which logs in
 * on demand, sends, records any error code for failText and maps the result. Each message seen by
 * map or by the receive listener is cached in raw by id, so delete, revoke and sound lookups only
 * find messages already seen this session.
 */
package com.nortetix.sleep

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMDownloadCallback
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSendCallback
import com.tencent.imsdk.v2.V2TIMValueCallback
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 腾讯 IM：聊天/红点全走 SDK，昵称头像回落到 User.getPmUserInfo。 */
object Im {

    /**
     * Set true only by a successful login callback; set false by a login error or by logout.
     */
    var ready by mutableStateOf(false)
    var conversations by mutableStateOf(listOf<ImConv>())
    var lastIncoming by mutableStateOf("")
    /**
     * Paired with lastIncoming, which holds the sender id; the counter rises on every received
     * message, so observers see a change even when the same user sends twice in a row.
     */
    var incomingTick by mutableIntStateOf(0)
    /**
     * Rises on each revoke notification, which carries only a message id, so observers must reload
     * to see which line changed.
     */
    var revokeTick by mutableIntStateOf(0)

    /**
     * Sums only the conversations refresh fetched, which is at most 100.
     */
    val totalUnread: Int get() = conversations.sumOf { it.unread }

    /**
     * Keyed by the same id that map puts on each ImLine. Only logout's clear removes entries.
     */
    private val raw = mutableMapOf<String, V2TIMMessage>()
    /**
     * User id to nickname and avatar URL, filled by enrichNames; logout does not clear it.
     */
    private val names = mutableMapOf<String, Pair<String, String>>()
    /**
     * Main dispatcher, so enrichNames writes to Compose state on the main thread after its IO
     * lookup.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var inited = false
    // 腾讯 IM SDKAppID
    private const val SDK_APP_ID = 0
    /**
     * Most recent SDK error code from a login or send; deliver resets it to 0 first, so failText
     * reflects only the latest attempt.
     */
    private var lastError = 0

    // ── 生命周期 ──────────────────────────────────────────────

    fun setup(context: Context) {
        // A second call returns early, so listeners are never registered twice, which would double
        // every refresh and tick.
        if (inited) return
        V2TIMManager.getInstance().initSDK(context.applicationContext, SDK_APP_ID, V2TIMSDKConfig())
        V2TIMManager.getMessageManager().addAdvancedMsgListener(object : V2TIMAdvancedMsgListener() {
            override fun onRecvNewMessage(msg: V2TIMMessage?) {
                msg ?: return
                // A message without msgID still updates the ticks and the list but is not cached.
                msg.msgID?.let { raw[it] = msg }
                lastIncoming = msg.userID ?: ""
                incomingTick++
                refresh()
            }
            // Only bumps the counter and reloads; the revoked message stays in raw.
            override fun onRecvMessageRevoked(msgID: String?) { revokeTick++; refresh() }
        })
        V2TIMManager.getConversationManager().addConversationListener(object : V2TIMConversationListener() {
            override fun onNewConversation(conversationList: MutableList<V2TIMConversation>?) { refresh() }
            override fun onConversationChanged(conversationList: MutableList<V2TIMConversation>?) { refresh() }
        })
        inited = true
    }

    fun loginCurrent() {
        // Does nothing when no user or credentials are present, and ready keeps its previous
        // value.
        val me = AppState.user ?: return
        if (me.id.isBlank() || me.usersign.isBlank()) return
        V2TIMManager.getInstance().login(me.id, me.usersign, object : V2TIMCallback {
            override fun onSuccess() {
                ready = true
                refresh()
            }
            override fun onError(code: Int, desc: String?) { ready = false }
        })
    }

    fun logout() {
        // Local state is cleared before the SDK call, so the UI empties whatever the logout
        // result; names stays cached.
        ready = false
        conversations = emptyList()
        raw.clear()
        V2TIMManager.getInstance().logout(object : V2TIMCallback {
            override fun onSuccess() {}
            override fun onError(code: Int, desc: String?) {}
        })
    }

    fun deleteConversation(userId: String) {
        // The conversation id is "c2c_" plus the user id; on success the local list is filtered
        // directly instead of waiting for refresh.
        V2TIMManager.getConversationManager().deleteConversation(
            "c2c_$userId",
            object : V2TIMCallback {
                override fun onSuccess() {
                    conversations = conversations.filter { it.id != userId }
                }
                override fun onError(code: Int, desc: String?) {
                    AppState.show("删除会话失败")
                }
            }
        )
    }

    // ── 会话 ──────────────────────────────────────────────────

    fun refresh() {
        // Reads one page from offset 0 with up to 100 conversations; nothing requests further
        // pages.
        V2TIMManager.getConversationManager().getConversationList(0, 100, object : V2TIMValueCallback<V2TIMConversationResult> {
            override fun onSuccess(result: V2TIMConversationResult?) {
                val list = (result?.conversationList ?: emptyList()).mapNotNull { c ->
                    val uid = c.userID ?: return@mapNotNull null
                    if (uid.isBlank()) return@mapNotNull null
                    val cachedUser = names[uid]
                    val showName = c.showName ?: ""
                    // Example: a showName of "" or "u42" for user "u42" becomes the cached
                    // nickname if enrichNames stored one, else "u42"; any other showName is kept.
                    val nm = when {
                        showName.isBlank() -> cachedUser?.first ?: uid
                        showName == uid -> cachedUser?.first ?: uid
                        else -> showName
                    }
                    ImConv(
                        id = uid,
                        name = nm,
                        last = c.lastMessage?.let { map(it).digest } ?: "",
                        unread = c.unreadCount,
                        face = (c.faceUrl ?: "").ifBlank { cachedUser?.second ?: "" },
                        time = c.lastMessage?.timestamp ?: 0L
                    )
                }.sortedByDescending { it.time }
                // The list is published first, and enrichNames patches names into it
                // asynchronously.
                conversations = list
                enrichNames(list)
            }
            override fun onError(code: Int, desc: String?) {}
        })
    }

    /** showName 为空、等于 id 或全是数字的会话：补齐昵称头像并写回列表。 */
    private fun enrichNames(list: List<ImConv>) {
        // Needs lookup when the name is blank, equals the id or is all digits (such as "12345"),
        // unless names already holds that id.
        val missing = list.filter {
            (it.name.isBlank() || it.name == it.id || it.name.all(Char::isDigit)) && !names.containsKey(it.id)
        }
        missing.forEach { c ->
            scope.launch {
                val info = withContext(Dispatchers.IO) {
                    // Any exception or a missing first element gives null, and the coroutine ends
                    // with no change.
                    runCatching { Api.get("User.getPmUserInfo", mapOf("touid" to c.id)).optJSONObject(0) }.getOrNull()
                } ?: return@launch
                // A blank nickname is not cached, so that id is looked up again on the next
                // refresh.
                val nm = info.str("user_nickname").ifBlank { return@launch }
                names[c.id] = nm to info.str("avatar")
                // Patches the current list, not the one passed in, so a newer refresh is not
                // overwritten; the avatar only fills an empty face.
                conversations = conversations.map {
                    if (it.id == c.id) it.copy(name = nm, face = it.face.ifBlank { info.str("avatar") }) else it
                }
            }
        }
    }

    // ── 消息 ──────────────────────────────────────────────────

    suspend fun history(userId: String): List<ImLine> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getMessageManager().getC2CHistoryMessageList(
            userId, 50, null, object : V2TIMValueCallback<MutableList<V2TIMMessage>> {
                // Up to 50 messages are requested with no anchor message; the result is reversed
                // before mapping, and each mapped message is cached in raw.
                override fun onSuccess(msgs: MutableList<V2TIMMessage>?) {
                    if (cont.isActive) cont.resume((msgs ?: emptyList()).reversed().map { map(it) })
                }
                override fun onError(code: Int, desc: String?) {
                    // An error returns an empty list, the same as a chat with no messages.
                    if (cont.isActive) cont.resume(emptyList())
                }
            }
        )
        // Runs alongside the history request rather than after it; its success calls refresh so
        // unread counts drop.
        V2TIMManager.getMessageManager().markC2CMessageAsRead(userId, object : V2TIMCallback {
            override fun onSuccess() { refresh() }
            override fun onError(code: Int, desc: String?) {}
        })
    }

    suspend fun send(userId: String, text: String): ImLine? {
        // If the SDK cannot create the message, null is returned before deliver runs, so lastError
        // is not reset.
        val msg = V2TIMManager.getMessageManager().createTextMessage(text) ?: return null
        return deliver(msg, userId)
    }

    suspend fun sendImage(userId: String, path: String): ImLine? {
        val msg = V2TIMManager.getMessageManager().createImageMessage(path) ?: return null
        return deliver(msg, userId)
    }

    suspend fun sendSound(userId: String, path: String, duration: Int): ImLine? {
        // A duration below 1 is raised to 1.
        val msg = V2TIMManager.getMessageManager().createSoundMessage(path, duration.coerceAtLeast(1)) ?: return null
        return deliver(msg, userId)
    }

    suspend fun sendLocation(userId: String, desc: String, lng: Double, lat: Double): ImLine? {
        val msg = V2TIMManager.getMessageManager().createLocationMessage(desc, lng, lat) ?: return null
        return deliver(msg, userId)
    }

    suspend fun sendCard(userId: String, card: ShareCard): ImLine? {
        // map later shows this as a card only when card.kind is "dynamic" or "video"; any other
        // kind is shown as "other" with the description set below.
        val body = JSONObject().put("type", card.kind).put("id", card.id)
            .put("title", card.title).put("cover", card.cover).toString()
        val data = body.toByteArray(Charsets.UTF_8)
        val msg = V2TIMManager.getMessageManager().createCustomMessage(
            data,
            if (card.isVideo) "[视频]" else "[动态]",
            ByteArray(0)
        ) ?: return null
        return deliver(msg, userId)
    }

    suspend fun deleteMessage(id: String): Boolean {
        // An id not in raw returns false without calling the SDK.
        val msg = raw[id] ?: return false
        return suspendCancellableCoroutine { cont ->
            V2TIMManager.getMessageManager().deleteMessages(listOf(msg), object : V2TIMCallback {
                override fun onSuccess() { if (cont.isActive) cont.resume(true) }
                override fun onError(code: Int, desc: String?) { if (cont.isActive) cont.resume(false) }
            })
        }
    }

    suspend fun revoke(id: String): Boolean {
        // Same raw lookup as deleteMessage; a success only reports true, and the list changes when
        // the revoke listener or a reload runs.
        val msg = raw[id] ?: return false
        return suspendCancellableCoroutine { cont ->
            V2TIMManager.getMessageManager().revokeMessage(msg, object : V2TIMCallback {
                override fun onSuccess()                 { if (cont.isActive) cont.resume(true) }
                override fun onError(code: Int, desc: String?) { if (cont.isActive) cont.resume(false) }
            })
        }
    }

    suspend fun soundFile(id: String): String? {
        val elem = raw[id]?.soundElem ?: return null
        // Lookup order: the element's local path if that file exists, then a cached file named
        // after the id, then a download. Example: id "abc" is stored as cacheDir/abc.m4a.
        elem.path?.let { if (it.isNotBlank() && File(it).exists()) return it }
        val target = File(Session.app.cacheDir, "$id.m4a").absolutePath
        if (File(target).exists()) return target
        return suspendCancellableCoroutine { cont ->
            elem.downloadSound(target, object : V2TIMDownloadCallback {
                override fun onSuccess()                  { if (cont.isActive) cont.resume(target) }
                // A failed download resumes with null.
                override fun onError(code: Int, msg: String?) { if (cont.isActive) cont.resume(null) }
                override fun onProgress(p: V2TIMElem.V2ProgressInfo?) {}
            })
        }
    }

    /**
     * 0 means no error was recorded and the default is returned; listed codes map to fixed
     * messages, and unknown codes append the code, so default "发送失败" with code 12345 gives
     * "发送失败（12345）".
     */
    fun failText(default: String): String = when (lastError) {
        0 -> default
        80001, 80004 -> "消息包含敏感内容，发送失败"
        20007        -> "对方已拒收你的消息"
        20003, 70107 -> "对方暂时无法接收消息，请稍后再试"
        10017, 20012 -> "你已被禁言，暂时不能发消息"
        20002, 70001, 2024, 6014, 6026 -> "聊天服务正在重新连接，请稍后再试"
        70398, 72000, 72002 -> "聊天服务繁忙，请稍后再试（$lastError）"
        else         -> "$default（$lastError）"
    }

    // ── 内部 ──────────────────────────────────────────────────

    private suspend fun ensureLogin() {
        // Already logged in: returns at once.
        if (V2TIMManager.getInstance().loginStatus == V2TIMManager.V2TIM_STATUS_LOGINED) return
        val me = AppState.user ?: return
        if (me.id.isBlank() || me.usersign.isBlank()) return
        // Both outcomes resume, so deliver always goes on to send after a failed login, and a
        // login error stays in lastError unless the send records another.
        suspendCancellableCoroutine<Unit> { cont ->
            V2TIMManager.getInstance().login(me.id, me.usersign, object : V2TIMCallback {
                override fun onSuccess() {
                    ready = true
                    refresh()
                    if (cont.isActive) cont.resume(Unit)
                }
                override fun onError(code: Int, desc: String?) {
                    ready = false
                    lastError = code
                    if (cont.isActive) cont.resume(Unit)
                }
            })
        }
    }

    private suspend fun deliver(msg: V2TIMMessage, userId: String): ImLine? {
        lastError = 0
        ensureLogin()
        return suspendCancellableCoroutine { cont ->
            V2TIMManager.getMessageManager().sendMessage(
                msg, userId, null, 2, false, null, object : V2TIMSendCallback<V2TIMMessage> {
                    override fun onSuccess(m: V2TIMMessage) {
                        // Reloads conversations so the preview and order show the sent message.
                        refresh()
                        if (cont.isActive) cont.resume(map(m))
                    }
                    override fun onError(code: Int, desc: String?) {
                        // Stored for failText; the caller only sees null.
                        lastError = code
                        if (cont.isActive) cont.resume(null)
                    }
                    override fun onProgress(i: Int) {}
                }
            )
        }
    }

    private fun map(m: V2TIMMessage): ImLine {
        // Falls back to an id built from timestamp and random, e.g. timestamp 100 and random 7
        // give "local-100-7".
        val id = m.msgID.orEmpty().ifBlank { "local-${m.timestamp}-${m.random}" }
        // Cached so deleteMessage, revoke and soundFile can find the message by the ImLine id.
        raw[id] = m
        val faceUrl = m.faceUrl ?: ""
        // 状态 6：消息已撤回
        if (m.status == V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED) {
            return ImLine(id, "revoked", "", "", 0, m.isSelf, "", faceUrl)
        }
        return when (m.elemType) {
            V2TIMMessage.V2TIM_ELEM_TYPE_TEXT ->
                ImLine(id, "text", m.textElem?.text ?: "", "", 0, m.isSelf, "", faceUrl)
            V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE ->
                ImLine(id, "image", "", m.imageElem?.imageList?.firstOrNull()?.url ?: m.imageElem?.path ?: "", 0, m.isSelf, "", faceUrl)
            V2TIMMessage.V2TIM_ELEM_TYPE_SOUND ->
                ImLine(id, "sound", "", m.soundElem?.path ?: "", m.soundElem?.duration ?: 1, m.isSelf, "", faceUrl)
            V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO ->
                ImLine(id, "video", "", m.videoElem?.videoPath ?: "", m.videoElem?.duration ?: 0, m.isSelf, "", faceUrl)
            V2TIMMessage.V2TIM_ELEM_TYPE_LOCATION ->
                ImLine(id, "location", m.locationElem?.desc ?: "", "", 0, m.isSelf, "", faceUrl,
                    m.locationElem?.longitude ?: 0.0, m.locationElem?.latitude ?: 0.0)
            V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> {
                // Data is parsed as UTF-8 JSON; a parse failure gives null, which leads to the
                // "other" branch.
                val body = runCatching { JSONObject(String(m.customElem?.data ?: ByteArray(0), Charsets.UTF_8)) }.getOrNull()
                if (body != null && body.optString("type") == "dynamic") {
                    ImLine(id, "card", body.optString("title"), body.optString("cover"), 0, m.isSelf, body.optString("id"), faceUrl)
                } else if (body != null && body.optString("type") == "video") {
                    ImLine(id, "vcard", body.optString("title"), body.optString("cover"), 0, m.isSelf, body.optString("id"), faceUrl)
                } else {
                    // Uses the custom description, or "[消息]" when it is blank.
                    ImLine(id, "other", m.customElem?.description.orEmpty().ifBlank { "[消息]" }, "", 0, m.isSelf, "", faceUrl)
                }
            }
            else -> ImLine(id, "other", "[消息]", "", 0, m.isSelf, "", faceUrl)
        }
    }
}
