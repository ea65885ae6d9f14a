/*
 * Holds the logic and widgets of the publish screen: it collects media from the gallery or camera,
 * checks video length for the chosen mode, and uploads and posts the content with progress
 * updates. Media and form values live in Compose state objects that the caller owns and passes
 * into every helper, so the pickers, the camera callbacks and publish all read and write the same
 * state. The camera path runs in order: openCamera checks the permission, asks for it if needed,
 * and keeps the requested type in pendingCameraType until onCameraPermissionResult resumes it.
 * publish copies all form state before handing the upload to PublishCenter, and performPublish
 * sends mode 0 as a dynamic post and modes 1 and 2 as video posts.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

suspend fun loadMySeries(target: MutableState<List<Triple<String, String, String>>>) {
    // With no logged-in uid there is nothing to ask for, so the current list stays as it is.
    if (Session.uid.isBlank()) return
    withContext(Dispatchers.IO) {
        // Any network or parse failure is caught here, and onSuccess then skips the assignment, so
        // a failed load leaves the old list in place.
        runCatching {
            jsonList(Api.get("Video.getMySeriesList", mapOf("uid" to Session.uid, "p" to "1"))).map {
                // Each entry becomes (id, title, episodes) as strings, in that order, which is the
                // shape the series picker reads.
                Triple(str(it, "id"), str(it, "title"), str(it, "episodes"))
            }
        }
    }.onSuccess { series ->
        target.value = series
    }
}

internal fun loadVideoFrame(
    scope: CoroutineScope,
    context: Context,
    uri: Uri,
    selectedVideo: MutableState<Uri?>,
    coverBitmap: MutableState<Bitmap?>,
    videoDuration: MutableIntState,
) {
    scope.launch {
        // The slow work of reading the duration and taking a frame runs on IO; the three state
        // writes below only happen after it returns, so the preview, cover and duration change
        // together.
        val (duration, frame) = withContext(Dispatchers.IO) { videoSecondsAndFrame(context, uri) }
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
    // An empty result means the picker was cancelled, and the current selection is kept.
    if (uris.isEmpty()) return
    val videos = mutableListOf<Uri>()
    val images = mutableListOf<Uri>()
    uris.forEach { uri ->
        if (context.contentResolver.getType(uri)?.startsWith("video") == true) videos += uri else images += uri
    }
    // New images are appended, duplicates are removed and the list is capped at 9; e.g. 7 already
    // picked plus 4 new distinct ones keeps the first 9 and drops the last 2.
    selectedImages.value = (selectedImages.value + images).distinct().take(9)
    // Only the first video is used, and it replaces any earlier video and cover.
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
    // The target uri was stored by launchCameraCapture before the camera opened; a cancelled
    // capture reports success false and changes nothing.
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
    // If launching fails, for example when no camera app can take the intent, the failure is
    // caught and a "no camera available" message is shown.
    runCatching {
        if (type == "photo") {
            // Uses the same 9-image cap as the gallery picker; return@runCatching only leaves the
            // lambda, so this case does not show the camera error.
            if (selectedImages.value.size >= 9) {
                AppState.show("最多 9 张图片")
                return@runCatching
            }
            val uri = context.cameraUri("jpg")
            pendingCameraUri.value = uri
            capturePhoto.launch(uri)
        } else {
            // The limit is set before launch so the capture contract can read it: 900 seconds in
            // mode 2, 60 in every other mode, matching the check in publish.
            captureVideoLimited.limitSeconds = if (mode == 2) 900 else 60
            // The uri is stored before launch because the result callback only gets a success flag
            // and reads the uri back from pendingCameraUri.
            val uri = context.cameraUri("mp4")
            pendingCameraUri.value = uri
            captureVideo.launch(uri)
        }
    }.onFailure { AppState.show("没有找到可用的相机") }
}

internal fun onCameraPermissionResult(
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
    // The pending type is cleared first so a later permission result cannot start a stale capture.
    pendingCameraType.value = null
    if (granted && type != null) {
        launchCameraCapture(
            type, context, mode.intValue, selectedImages, pendingCameraUri,
            capturePhoto, captureVideo, captureVideoLimited,
        )
    } else if (!granted) {
        AppState.show("请允许使用相机")
    }
}

internal fun openCamera(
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
    // When the permission is already granted the capture starts at once without a permission
    // request.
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

internal fun publish(
    context: Context,
    onDone: () -> Unit,
    title: MutableState<String>,
    selectedVideo: MutableState<Uri?>,
    coverBitmap: MutableState<Bitmap?>,
    mode: MutableIntState,
    videoDuration: MutableIntState,
    topicName: MutableState<String>,
    labelChoice: MutableState<String?>,
    selectedImages: MutableState<List<Uri>>,
    seriesId: MutableState<String>,
    newSeries: MutableState<String>,
    episode: MutableState<String>,
) {
    // The application context is captured instead of the screen context because the upload can
    // outlive this screen, and onDone runs right after submitting.
    val appContext = context.applicationContext
    val text = title.value.trim()
    val video = selectedVideo.value
    val cover = coverBitmap.value
    // Mode 2 allows videos up to 15 minutes, every other mode up to 1 minute.
    val limitSeconds = if (mode.intValue == 2) 900 else 60
    // Example: in mode 0 a 75-second video exceeds 60 and stops here; in mode 2 the same video
    // passes because the limit is 900.
    if (video != null && videoDuration.intValue > limitSeconds) {
        AppState.show(if (mode.intValue == 2) "合集视频最长不能超过 15 分钟" else "视频最长不能超过 1 分钟")
        return
    }
    // Every state value is read into a local here, so the upload uses the form as it was at tap
    // time even if the state changes or is reset later.
    val currentMode = mode.intValue
    val topic = topicName.value
    // "0" stands for no label chosen.
    val label = labelChoice.value ?: "0"
    val images = selectedImages.value
    val series = seriesId.value
    val seriesTitle = newSeries.value
    val episodeNo = episode.value
    // The preview for the progress entry is the video cover if one exists, else the first image,
    // else null.
    val preview: Any? = cover ?: images.firstOrNull()
    // A blank title is replaced by a default display title chosen by mode, but the trimmed,
    // possibly blank, text is what gets posted.
    val displayTitle = text.ifBlank { if (currentMode == 0) "分享助眠瞬间" else "分享视频" }
    PublishCenter.submit(displayTitle, preview) { reporter ->
        performPublish(
            appContext, currentMode, video, images, cover, topic, label,
            series, seriesTitle, episodeNo, text, reporter,
        ) ?: ""
    }
    onDone()
}

/**
 * Publishes through PublishApi and returns the success message; video progress fills 0 to 0.5, the
 * publish step is reported at 0.70 and tags at 0.96.
 */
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
        val video = PublishApi.uploadVideo(videoUri, context) { done, total ->
            reporter.progress("上传视频 ${done * 100 / total.coerceAtLeast(1)}%", done * 0.5f / total.coerceAtLeast(1))
        }
        reporter.progress("上传封面", 0.50f)
        val cover = publishCoverPath(coverBitmap)

        // Mode 0 posts a plain video, mode 1 adds an ending to the chosen series, and any other
        // mode creates a new collection.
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
        // Without a video only mode 0 can go on; the other modes throw and end the upload with an
        // error.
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

    val tagList = listOf(tagOne, tagTwo, tagThree)
        .filter { it.isNotBlank() && it.length in 2..16 }
    if (tagList.isNotEmpty()) {
        reporter.progress("同步标签", 0.96f)
        // A tag save failure is ignored so the post itself still counts as published.
        runCatching { PublishApi.saveTags(tagList) }
    }
    return published
}

@Throws(ApiException::class, InterruptedException::class)
private fun publishCoverPath(bitmap: Bitmap?): String = if (bitmap == null) {
    ""
} else {
    // The cover is compressed in memory to JPEG at quality 82 before it is uploaded.
    val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
    Api.upload(bytes, "image/jpeg", "cover.jpg").optString("path") ?: ""
}

private fun performPublish(
    context: Context,
    mode: Int,
    videoUri: Uri?,
    images: List<Uri>,
    coverBitmap: Bitmap?,
    topic: String,
    labelId: String,
    pickedSeries: String?,
    newSeries: String,
    episodeTitle: String,
    text: String,
    reporter: PublishCenter.Reporter
): String? {
    when (mode) {
        // Any mode other than the two video modes publishes a dynamic post
        !in 1..2 -> {
            var videoPath = ""
            var videoCover = ""
            // The video upload span ends at 0.88 when there are no images and at 0.6 when there
            // are, which leaves room on the bar for the image uploads.
            val mediaWeight = if (images.isEmpty()) 0.88f else 0.6f
            if (videoUri != null) {
                val uploaded = Api.upload(
                    context, videoUri, "video/mp4", "video.mp4",
                    reporter.span(0.03f, mediaWeight, "正在上传视频…")
                )
                videoPath = uploaded.optString("path")
                videoCover = publishCoverPath(coverBitmap)
            }
            val mediaBase = if (videoUri != null) 0.6f else 0.05f
            // Progress is reported before each image upload; e.g. with a video and 3 images, index
            // 1 reports 0.6 + 0.3 × 1/3 = 0.7, and the last image starts at 0.8.
            val thumbs = images.mapIndexed { index, uri ->
                reporter.update(
                    mediaBase + (0.9f - mediaBase) * index.toFloat() / images.size,
                    "正在上传第 ${index + 1}/${images.size} 张图片…"
                )
                Api.uploadImage(context, uri, "img$index.jpg").optString("path")
            }.filter { it.isNotBlank() }
            reporter.update(0.94f, "正在发布…")
            publishDynamic(text, topic, labelId, thumbs, videoPath, videoCover)
        }

        1, 2 -> {
            // The video modes need a video; without one the request fails with a "please choose a
            // video" error.
            val videoUpload = videoUri ?: throw ApiException("请选择视频")
            val uploaded = Api.upload(
                context, videoUpload, "video/mp4", "video.mp4",
                reporter.span(0.03f, 0.88f, "正在上传视频…")
            )
            val videoPath = uploaded.optString("path")
            reporter.update(0.9f, "正在上传封面…")
            // When there is no cover, or its upload gives no path, the video path is sent as the
            // cover.
            val coverPath = publishCoverPath(coverBitmap).ifBlank { videoPath }
            reporter.update(0.94f, "正在发布…")
            // A null series choice is sent as "0"; the new series title and episode title are
            // passed along as typed.
            publishVideo(mode, text, videoPath, coverPath, pickedSeries ?: "0", newSeries, episodeTitle)
        }
    }
    return null
}

private fun selectPublishType(
    mode: Int,
    scope: CoroutineScope,
    typeState: MutableIntState,
    pickedUris: MutableState<List<Uri>>,
    seriesList: MutableState<List<Triple<String, String, String>>>
) {
    typeState.intValue = mode
    if (mode != 0) {
        // The video modes take no images, so switching to either of them clears the picked ones.
        pickedUris.value = emptyList()
    }
    if (mode == 2) {
        // Only mode 2 needs the user's series list, so it is fetched each time that mode is
        // chosen.
        scope.launch { loadMySeries(seriesList) }
    }
}

// Tapping the already picked series clears the choice
private fun togglePickedSeries(selected: Boolean, series: String, state: MutableState<String?>) {
    state.value = if (selected) null else series
}

private fun onNewSeriesChange(value: String, state: MutableState<String>) {
    state.value = value
}

@Composable
internal fun SectionTitle(title: String) {
    Text(
        text = title,
        color = Jy.text,
        fontSize = Fs.subheadline,
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun TypeOption(
    title: String,
    subtitle: String,
    icon: ImageVector,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // A selected option shows white content on the primary colour, and an unselected one shows
    // secondary text on the soft card colour.
    val fg = if (selected) Color.White else Jy.text2
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Jy.primary else Jy.cardSoft)
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = fg)
        Text(text = title, color = fg, fontSize = Fs.subheadline,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        // The subtitle is kept to one line so options in the same row keep an even height.
        Text(text = subtitle, color = fg, fontSize = Fs.caption2, maxLines = 1)
    }
}

// 素材按钮的统一样式：圆角卡片 + 图标 + 文字
@Composable
internal fun MediaButton(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(Jy.card)
            .clickable { onClick() }.padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = Jy.primarySoft)
        Text(label, color = Jy.text, fontSize = Fs.caption)
    }
}

// 视频素材区：相册选择 / 直接录制按钮 + 封面预览（有则显示，无则隐藏，不占位）
// reselect 为 true 时相册按钮文字改为“重新选择”
@Composable
internal fun VideoPickerBlock(reselect: Boolean, bitmap: Bitmap?,
                            onRecord: () -> Unit, onPick: () -> Unit) {
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        SectionTitle("视频内容（单次仅一个）")
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both buttons have weight 1, so they split the row width evenly.
            MediaButton(Icons.Filled.VideoLibrary, if (reselect) "重新选择" else "从相册选择", Modifier.weight(1f), onPick)
            MediaButton(Icons.Filled.Videocam, "直接录制", Modifier.weight(1f), onRecord)
        }
        // 封面预览：居中叠加播放图标
        if (bitmap != null) {
            // The preview has a fixed height of 180 dp, and the frame is cropped to fill it.
            Box(Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center) {
                Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Icon(Icons.Filled.PlayCircle, null, Modifier.size(48.dp), tint = Color.White)
            }
        }
    }
}
