package com.nortetix.sleep

import android.graphics.Bitmap
import android.net.Uri

// 发布动态；填写了话题时先尝试创建话题标签，失败则把 #话题 拼进正文
private fun publishDynamic(
    text: String, topic: String, labelId: String,
    thumbs: List<String>, href: String = "", videoThumb: String = "",
) {
    var content = text.trim()
    val topicClean = topic.trim().trim('#')
    var finalLid = labelId
    if (topicClean.isNotBlank()) {
        // Any error here becomes "", which takes the fallback below.
        finalLid = runCatching {
            Api.get("Dynamic.setDynamicLabel", mapOf("name" to topicClean))
                .optJSONObject(0)?.let { it.str("labelid") }.orEmpty()
        }.getOrDefault("")
        // A blank or "0" label id counts as failure: keep the caller's labelId and append "#topic"
        // to the text so the topic still shows.
        if (finalLid.isBlank() || finalLid == "0") {
            finalLid = labelId
            content = if (content.isBlank()) "#$topicClean" else "$content #$topicClean"
        }
    }
    // A link outranks images, so passing both href and thumbs posts as type "2".
    val type = when {
        href.isNotBlank() -> "2"
        thumbs.isNotEmpty() -> "1"
        else -> "0"
    }
    val sign = Signer.sign(mapOf("uid" to Session.uid, "type" to type))
    val title = content.ifBlank { "分享助眠瞬间" }
    Api.get("Dynamic.SetDynamic", mapOf(
        "title" to title,
        "type" to type,
        "thumb" to thumbs.joinToString(";"),
        "href" to href,
        "video_thumb" to videoThumb,
        "labelid" to finalLid,
        "sign" to sign,
    ))
    // Type "2" also registers the video; its failure is swallowed so the posted dynamic stands.
    if (type == "2") runCatching {
        Api.get("Video.setVideo", mapOf(
            "title" to title,
            "thumb" to videoThumb.ifBlank { thumbs.firstOrNull().orEmpty() },
            "href" to href,
            "anyway" to "1.8",
        ))
    }
}

// 视频时长（秒），读取失败时为 0
internal fun videoSeconds(ctx: android.content.Context, uri: Uri): Int = runCatching {
    val mmr = android.media.MediaMetadataRetriever()
    mmr.setDataSource(ctx, uri)
    // Whole seconds, rounded down: 90 500 ms gives 90.
    val ms = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
        ?.toLongOrNull() ?: 0L
    mmr.release()
    (ms / 1000).toInt()
}.getOrDefault(0)

// 发布视频并同步一条视频动态；scene == 2 时作为合集剧集发布（必要时先新建合集）
private fun publishVideo(
    scene: Int, title: String, videoUrl: String, coverUrl: String,
    existingSeries: String, newSeriesTitle: String, episode: String,
) {
    val epNum = if (scene == 2) episode.trim().ifBlank { "0" } else "0"
    val seriesId = when {
        scene != 2 -> "0"
        // "0" means no series was chosen, so a new one is created from newSeriesTitle.
        existingSeries != "0" -> existingSeries
        else -> {
            val t = newSeriesTitle.trim()
            if (t.isEmpty()) throw ApiException("请填写合集标题或选择已有合集")
            val r = Api.get("Video.createSeries", mapOf("title" to t, "cover" to coverUrl, "intro" to ""))
                .optJSONObject(0)?.let { it.str("seriesid") }.orEmpty()
            // A missing series id is sent as "0".
            r.ifBlank { "0" }
        }
    }
    // For example, episode "3" with no title gives "第3集".
    val t = title.trim().ifBlank { if (scene == 2) "第${epNum}集" else "分享视频" }
    Api.get("Video.setVideo", mapOf(
        "title" to t,
        "thumb" to coverUrl,
        "href" to videoUrl,
        "anyway" to "1.8",
        "is_drama" to if (scene == 2) "1" else "0",
        "series_id" to seriesId,
        "episode" to epNum,
    ))
    val sign = Signer.sign(mapOf("uid" to Session.uid, "type" to "2"))
    Api.get("Dynamic.SetDynamic", mapOf(
        "title" to t,
        "type" to "2",
        "thumb" to "",
        "href" to videoUrl,
        "video_thumb" to coverUrl,
        "labelid" to "0",
        "sign" to sign,
    ))
}

// 取视频 0.3 秒处的一帧，读取失败时为 null
internal fun videoFrame(ctx: android.content.Context, uri: Uri): Bitmap? = runCatching {
    val mmr = android.media.MediaMetadataRetriever()
    mmr.setDataSource(ctx, uri)
    // The time is in microseconds, so 300_000 is 0.3 s.
    val b = mmr.getFrameAtTime(300_000)
    mmr.release()
    b
}.getOrNull()
