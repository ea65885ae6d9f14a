package com.nortetix.sleep

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/** submitPublishPost 用到的发布接口，落到现有的上传与 Dynamic / Video 服务上。 */
object PublishApi {
    /** 流式上传视频，返回服务器路径；进度按千分比回报。 */
    fun uploadVideo(uri: Uri, context: Context, onProgress: (done: Long, total: Long) -> Unit): String =
        Api.upload(context, uri, "video/mp4", "video.mp4") { f -> onProgress((f * 1000).toLong(), 1000L) }
            .optString("path")

    /** 发到推荐的视频 */
    fun publishVideo(title: String, cover: String, video: String) =
        publishVideo(1, title, video, cover, "0", "", "")

    /** 追加到已有合集 */
    fun publishEnding(title: String, cover: String, video: String, seriesId: String): JSONObject {
        publishVideo(2, title, video, cover, seriesId, "", "")
        return JSONObject()
    }

    /** 新建合集，本条为第 1 集 */
    fun createCollection(title: String, cover: String, video: String) =
        publishVideo(2, title, video, cover, "0", title, "1")

    fun uploadMedia(kind: String, uri: Uri, context: Context): String =
        Api.uploadImage(context, uri, "$kind.jpg").optString("path")

    fun publishPost(title: String, kind: String, images: List<String>, topicId: String = "") =
        publishDynamic(title, "", topicId, images)

    fun saveTags(tags: List<String>) = tags.forEach { Api.get("Dynamic.setDynamicLabel", mapOf("name" to it)) }
}
