// Stand-in for Tencent IM (com.tencent.imsdk.v2, not served on Maven Central): the callback and
// listener types Im.kt implements. Kotlin types, so their nullability matches Im's overrides
// (a send callback is not a value callback here: Im's onSuccess(m) is non-null).
package com.tencent.imsdk.v2

interface V2TIMCallback {
    fun onSuccess()
    fun onError(code: Int, desc: String?)
}

interface V2TIMValueCallback<T> {
    fun onSuccess(t: T?)
    fun onError(code: Int, desc: String?)
}

interface V2TIMSendCallback<T> {
    fun onSuccess(t: T)
    fun onError(code: Int, desc: String?)
    fun onProgress(progress: Int)
}

interface V2TIMDownloadCallback {
    fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo?)
    fun onSuccess()
    fun onError(code: Int, desc: String?)
}

abstract class V2TIMAdvancedMsgListener {
    open fun onRecvNewMessage(msg: V2TIMMessage?) {}
    open fun onRecvMessageRevoked(msgID: String?) {}
}

abstract class V2TIMConversationListener {
    open fun onNewConversation(conversationList: MutableList<V2TIMConversation>?) {}
    open fun onConversationChanged(conversationList: MutableList<V2TIMConversation>?) {}
}
