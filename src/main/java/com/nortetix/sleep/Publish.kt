package com.nortetix.sleep

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun loadMySeries(target: MutableState<List<Triple<String, String, String>>>) {
    // No request without a signed-in user; on failure the current list is left as is.
    if (Session.uid.isBlank()) return
    withContext(Dispatchers.IO) {
        runCatching {
            // Only the first page is requested.
            jsonList(Api.get("Video.getMySeriesList", mapOf("uid" to Session.uid, "p" to "1"))).map {
                Triple(str(it, "id"), str(it, "title"), str(it, "episodes"))
            }
        }
    }.onSuccess { series ->
        target.value = series
    }
}

private fun loadVideoFrame(
    scope: CoroutineScope,
    context: Context,
    uri: Uri,
    selectedVideo: MutableState<Uri?>,
    coverBitmap: MutableState<Bitmap?>,
    videoDuration: MutableIntState,
) {
    scope.launch {
        val (duration, frame) = withContext(Dispatchers.IO) { readMediaDuration(context, uri) }
        // Video, cover and duration are set together only after the read finishes.
        selectedVideo.value = uri
        coverBitmap.value = frame
        videoDuration.intValue = duration
    }
}

private fun selectPublishMedia(
    uris: List<Uri>,
    context: Context,
    selectedImages: MutableState<List<Uri>>,
    scope: CoroutineScope,
    selectedVideo: MutableState<Uri?>,
    coverBitmap: MutableState<Bitmap?>,
    videoDuration: MutableIntState,
) {
    if (uris.isEmpty()) return
    val videos = mutableListOf<Uri>()
    val images = mutableListOf<Uri>()
    // A uri with no resolvable type is treated as an image.
    uris.forEach { uri ->
        if (context.contentResolver.getType(uri)?.startsWith("video") == true) videos += uri else images += uri
    }
    // Earlier picks come first, duplicates are removed before the nine-image cap, and anything
    // past nine is dropped silently.
    selectedImages.value = (selectedImages.value + images).distinct().take(9)
    // Only the first video is loaded, and it replaces any video chosen earlier.
    videos.firstOrNull()?.let { loadVideoFrame(scope, context, it, selectedVideo, coverBitmap, videoDuration) }
    if (videos.size > 1) AppState.show("一条动态只能带一个视频，已保留第一个")
}

private fun onVideoCaptured(
    success: Boolean,
    pendingCameraUri: MutableState<Uri?>,
    scope: CoroutineScope,
    context: Context,
    selectedVideo: MutableState<Uri?>,
    coverBitmap: MutableState<Bitmap?>,
    videoDuration: MutableIntState,
) {
    val uri = pendingCameraUri.value
    if (success && uri != null) {
        loadVideoFrame(scope, context, uri, selectedVideo, coverBitmap, videoDuration)
    }
}

private fun launchCameraCapture(
    type: String,
    context: Context,
    mode: Int,
    selectedImages: MutableState<List<Uri>>,
    pendingCameraUri: MutableState<Uri?>,
    capturePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    captureVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    captureVideoLimited: CaptureVideoLimited,
) {
    // Any failure creating the uri or launching the capture shows the no-camera message.
    runCatching {
        if (type == "photo") {
            if (selectedImages.value.size >= 9) {
                AppState.show("最多 9 张图片")
                return@runCatching
            }
            val uri = cameraUri(context, "jpg")
            // The capture result carries only a Boolean, so the target uri must be stored before
            // launching.
            pendingCameraUri.value = uri
            capturePhoto.launch(uri)
        } else {
            // Set before launch, using the same limits publish checks later.
            captureVideoLimited.limitSeconds = if (mode == 2) 900 else 60
            val uri = cameraUri(context, "mp4")
            pendingCameraUri.value = uri
            captureVideo.launch(uri)
        }
    }.onFailure { AppState.show("没有找到可用的相机") }
}

private fun onCameraPermissionResult(
    granted: Boolean,
    pendingCameraType: MutableState<String?>,
    context: Context,
    mode: MutableIntState,
    selectedImages: MutableState<List<Uri>>,
    pendingCameraUri: MutableState<Uri?>,
    capturePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    captureVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    captureVideoLimited: CaptureVideoLimited,
) {
    val type = pendingCameraType.value
    // Cleared before checking the result so a stale request cannot be replayed by a later
    // permission result.
    pendingCameraType.value = null
    // Granted with no remembered type does nothing.
    if (granted && type != null) {
        launchCameraCapture(
            type, context, mode.intValue, selectedImages, pendingCameraUri,
            capturePhoto, captureVideo, captureVideoLimited,
        )
    } else if (!granted) {
        AppState.show("请允许使用相机")
    }
}

private fun openCamera(
    type: String,
    context: Context,
    mode: MutableIntState,
    selectedImages: MutableState<List<Uri>>,
    pendingCameraUri: MutableState<Uri?>,
    pendingCameraType: MutableState<String?>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    capturePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    captureVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    captureVideoLimited: CaptureVideoLimited,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        launchCameraCapture(
            type, context, mode.intValue, selectedImages, pendingCameraUri,
            capturePhoto, captureVideo, captureVideoLimited,
        )
    } else {
        // Remember the requested capture so it can continue once the permission is granted.
        pendingCameraType.value = type
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}

private fun publish(
    context: Context,
    onDone: () -> Unit,
    title: MutableState<String>,
    selectedVideo: MutableState<Uri?>,
    coverBitmap: MutableState<Bitmap?>,
    mode: MutableIntState,
    videoDuration: MutableIntState,
    topicId: MutableState<String>,
    seriesChoice: MutableState<String?>,
    selectedImages: MutableState<List<Uri>>,
    tagOne: MutableState<String>,
    tagTwo: MutableState<String>,
    tagThree: MutableState<String>,
) {
    // The submit lambda uses only the application context and the values copied out of state
    // below, so it does not depend on the screen's state objects after onDone.
    val appContext = context.applicationContext
    val text = title.value.trim()
    val video = selectedVideo.value
    val cover = coverBitmap.value
    // Mode 2 allows videos up to 15 minutes, every other mode up to 1 minute.
    val limitSeconds = if (mode.intValue == 2) 900 else 60
    // Duration is only checked when a video is attached.
    if (video != null && videoDuration.intValue > limitSeconds) {
        AppState.show(if (mode.intValue == 2) "合集视频最长不能超过 15 分钟" else "视频最长不能超过 1 分钟")
        return
    }
    val currentMode = mode.intValue
    val topic = topicId.value
    // "0" stands for no series chosen.
    val series = seriesChoice.value ?: "0"
    val images = selectedImages.value
    val first = tagOne.value
    val second = tagTwo.value
    val third = tagThree.value
    val preview: Any? = cover ?: images.firstOrNull()
    // Only the progress title falls back; the blank text is still what gets posted.
    val displayTitle = text.ifBlank { if (currentMode == 0) "分享助眠瞬间" else "分享视频" }
    PublishCenter.submit(displayTitle, preview) { reporter ->
        submitPublishPost(
            currentMode, video, appContext, text, first, second, third,
            images, topic, series, cover, reporter,
        )
    }
    onDone()
}

private fun submitPublishPost(
    mode: Int,
    videoUri: Uri?,
    context: Context,
    title: String,
    tagOne: String,
    tagTwo: String,
    tagThree: String,
    selectedImages: List<Uri>,
    topicId: String,
    seriesChoice: String,
    coverBitmap: Bitmap?,
    reporter: PublishCenter.Reporter,
): String {
    val published = if (videoUri != null) {
        reporter.step("处理媒体")
        // Total is clamped to at least 1 so an unknown or zero size cannot divide by zero.
        val video = PublishApi.uploadVideo(videoUri, context) { done, total ->
            reporter.progress("上传视频 ${done * 100 / total.coerceAtLeast(1)}%", done * 0.01f / total.coerceAtLeast(1))
        }
        reporter.progress("上传封面", 0.50f)
        val cover = publishCoverPath(coverBitmap)

        when (mode) {
            0 -> {
                reporter.progress("发布视频", 0.70f)
                PublishApi.publishVideo(title, cover, video)
                "视频已在闲音深处苏醒"
            }
            1 -> {
                reporter.progress("发布片尾", 0.70f)
                val episode = PublishApi.publishEnding(title, cover, video, seriesChoice)
                "合辑更新 第 ${episode.optString("episode")} 集 · ${episode.optString("message").ifBlank { "已出现一枚新的片尾" }}"
            }
            else -> {
                reporter.progress("创建合辑", 0.70f)
                PublishApi.createCollection(title, cover, video)
                "合辑首集已记录"
            }
        }
    } else {
        // Without a video only mode 0 can publish; the thrown error ends the submission.
        if (mode != 0) error("合集剧集必须包含片尾视频")
        reporter.step("上传图集")
        val images = selectedImages.mapIndexed { index, image ->
            reporter.progress("上传图片 ${index + 1}/${selectedImages.size}", 0.10f + 0.55f * (index + 1) / selectedImages.size)
            PublishApi.uploadMedia("photo", image, context)
        }
        reporter.progress("发布图集", 0.70f)
        PublishApi.publishPost(title, "image", images, topicId = topicId)
        "图文已想起这段记忆"
    }

    // Tags are not trimmed, so surrounding spaces count toward the 2 to 16 length.
    val tagList = listOf(tagOne, tagTwo, tagThree)
        .filter { it.isNotBlank() && it.length in 2..16 }
    if (tagList.isNotEmpty()) {
        reporter.progress("同步标签", 0.96f)
        // A tag failure is ignored so the post still reports success.
        runCatching { PublishApi.saveTags(tagList) }
    }
    return published
}

@Throws(ApiException::class, InterruptedException::class)
private fun publishCoverPath(bitmap: Bitmap?): String = if (bitmap == null) {
    ""
} else {
    // Compressed as JPEG at quality 82.
    val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
    Api.upload(bytes, "image/jpeg", "cover.jpg").optString("path") ?: ""
}
