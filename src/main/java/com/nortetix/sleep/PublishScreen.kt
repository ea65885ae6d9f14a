/*
 * Builds the post-composing screen, which works in three modes indexed 0, 1 and 2 (a plain post
 * with images and a video, a standalone video, and a video added as a series episode), plus the
 * top-level helpers that send the result through Api.get. Pickers and camera launchers feed the
 * image list and the video Uri, cover and duration states; the publish button hands the raw state
 * holders to publish. The publishDynamic path picks a post type from the media it gets, while
 * publishVideo posts a video entry and then a matching post. The videoSeconds and videoFrame
 * helpers read metadata and a preview frame from a content Uri.
 */
package com.nortetix.sleep

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * initialMode is only the starting value of the remembered mode state, so later changes to the
 * argument do not switch tabs. onDone is called directly by the cancel button and is also passed
 * to publish.
 */
@Composable
fun PublishScreen(initialMode: Int = 0, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each piece of state keeps both its MutableState holder and a delegated var, because the
    // holders themselves are passed to top-level helpers such as publish, openCamera and
    // loadVideoFrame, which can read or set them outside this composable.
    val textState = remember { mutableStateOf("") }
    var text by textState
    // 0=动态 1=视频 2=合集
    val modeState = remember { mutableIntStateOf(initialMode) }
    var mode by modeState
    // 媒体自选（动态可同时 9 张图片 + 1 个视频）
    val imagesState = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Every add path appends to this list and then applies take(9), so it never grows past nine
    // entries through this screen.
    var images by imagesState
    val videoUriState = remember { mutableStateOf<Uri?>(null) }
    var videoUri by videoUriState
    // Cover bitmap shown in the video preview tile; it stays null until a frame has been loaded
    // for the current video.
    val coverState = remember { mutableStateOf<Bitmap?>(null) }
    var cover by coverState
    val videoDurationState = remember { mutableIntStateOf(0) }
    var videoDuration by videoDurationState
    // Label (id, name) pairs shown as topic chips; only this composable writes it, so it keeps no
    // separate holder.
    var labels by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // 话题：预设标签 id 或自定义话题名
    val labelIdState = remember { mutableStateOf<String?>(null) }
    var labelId by labelIdState
    val topicNameState = remember { mutableStateOf("") }
    var topicName by topicNameState
    // 合集："0" 表示新建合集（需填标题），否则追加到已有合集
    val mySeriesState = remember { mutableStateOf<List<Triple<String, String, String>>>(emptyList()) }
    val mySeries by mySeriesState
    val selectedSeriesIdState = remember { mutableStateOf("0") }
    var selectedSeriesId by selectedSeriesIdState
    val seriesNameState = remember { mutableStateOf("") }
    var seriesName by seriesNameState
    val episodeNameState = remember { mutableStateOf("") }
    var episodeName by episodeNameState

    // Runs once when the screen enters composition. loadLabels runs on the IO dispatcher and
    // returns a Result, so a failure leaves the chip row empty rather than crashing; the series
    // list is then loaded through its holder.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadLabels() }.onSuccess { labels = it }
        loadMySeries(mySeriesState)
    }

    // The picker limits one selection to nine items, and videos count toward those nine.
    val pickImages = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(9)
    ) { uris ->
        // 选中的视频取第一个，其余作为图片
        val (videos, pictures) = uris.partition {
            // The type comes from the content resolver; a Uri with no known type is treated as a
            // picture.
            context.contentResolver.getType(it)?.startsWith("video/") == true
        }
        // Existing images stay first and new ones fill the remaining slots; for example, 7
        // existing images plus 4 picked pictures gives 9, and the last 2 picked are dropped.
        images = (images + pictures).take(9)
        // Only the first picked video is used; any further videos in the same selection are
        // discarded.
        videos.firstOrNull()?.let {
            loadVideoFrame(scope, context, it, videoUriState, coverState, videoDurationState)
        }
    }
    // Single-video picker used by the video and series modes; the callback gets null when the user
    // backs out, and then nothing changes.
    val pickVideo = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) loadVideoFrame(scope, context, uri, videoUriState, coverState, videoDurationState)
    }

    // 拍照/录像写入的目标 Uri
    val pendingCaptureState = remember { mutableStateOf<Uri?>(null) }
    // The capture contracts report only success or failure, so both callbacks read the target Uri
    // back from this state to know where the photo or video was written.
    var pendingCapture by pendingCaptureState
    val camPhoto = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { ok ->
        val uri = pendingCapture
        // A captured photo goes through the same nine-image cap as picked images.
        if (ok && uri != null) images = (images + uri).take(9)
    }
    // Remembered so that the launcher and the helpers that receive it as a parameter all use the
    // same contract instance across recompositions.
    val captureVideo = remember { CaptureVideoLimited() }
    val camVideo = rememberLauncherForActivityResult(
        contract = captureVideo
    ) { ok ->
        val uri = pendingCapture
        if (ok && uri != null) loadVideoFrame(scope, context, uri, videoUriState, coverState, videoDurationState)
    }
    // 等待相机权限时要拍摄的类型（"photo" / "video"）
    val pendingCameraState = remember { mutableStateOf<String?>(null) }
    // The permission result goes to onCameraPermissionResult together with the kind stored in
    // pendingCameraState, so the capture can continue once the user answers.
    val camPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        // 与直接拍摄同一条路径：9 张上限、录像时长上限、拒绝时提示
        onCameraPermissionResult(
            granted, pendingCameraState, context, modeState, imagesState, pendingCaptureState,
            camPhoto, camVideo, captureVideo
        )
    }

    // 视频需有视频；合集还需选定或新建合集并填集数；动态有任一内容即可
    val canPublish = when (mode) {
        1 -> videoUri != null
        // Example: an existing series "5", episode "3" and a video gives true; series "0" with a
        // blank title gives false even with a video. Mode 0 and any other value fall to the else
        // branch.
        2 -> videoUri != null &&
            (selectedSeriesId != "0" || seriesName.isNotBlank()) && episodeName.isNotBlank()
        else -> text.isNotBlank() || topicName.isNotBlank() ||
            images.isNotEmpty() || videoUri != null
    }

    Column(Modifier.fillMaxSize()) {
        // The publish button is enabled only while canPublish holds. publish gets the holders
        // rather than the current values.
        NavBar(
            title = "发布",
            leading = { BarButton("取消", color = Jy.text2, onClick = { onDone() }) },
            trailing = {
                BarButton("发布", enabled = canPublish, onClick = {
                    publish(
                        context, onDone, textState, videoUriState, coverState, modeState,
                        videoDurationState, topicNameState, labelIdState, imagesState, selectedSeriesIdState,
                        seriesNameState, episodeNameState
                    )
                })
            }
        )
        BarHairline()

        // The whole form scrolls as one column, so every section below is laid out at once and
        // nothing is lazily composed.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Multi-line body text field; it is shown in every mode, and its value is kept when
            // the mode changes.
            PlainField(
                value = text,
                onValueChange = { text = it },
                placeholder = "分享今晚的睡眠、助眠好物或晚安心情…",
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp)
                    .clip(RoundedCornerShape(16.dp)).background(Jy.card)
                    .padding(16.dp, 14.dp),
                singleLine = false
            )

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionTitle("发布到哪里")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The position in this list is the mode code, so the order must stay in step
                    // with the when branches and canPublish.
                    listOf(
                        Triple("动态", "图片 / 视频", Icons.Filled.PhotoLibrary),
                        Triple("视频", "发到推荐", Icons.Filled.Videocam),
                        Triple("合集", "发到合集", Icons.Filled.VideoLibrary)
                    ).forEachIndexed { index, (title, subtitle, icon) ->
                        TypeOption(title, subtitle, icon, mode == index, Modifier.weight(1f)) {
                            // Leaving mode 0 clears the images because only that mode shows them.
                            // The video, cover and text are kept across switches.
                            mode = index
                            if (index != 0) images = emptyList()
                            // The series list is reloaded on every tap of the series option, so a
                            // series created earlier shows up without reopening the screen.
                            if (index == 2) scope.launch { loadMySeries(mySeriesState) }
                        }
                    }
                }
            }

            when (mode) {
                0 -> {
                    // 动态：相册多选 / 拍照 / 录像，图片和一个视频可一起发
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            MediaButton(Icons.Filled.PhotoLibrary, "相册", Modifier.weight(1f)) {
                                // The album button accepts both kinds of media; the result
                                // callback splits them into pictures and a single video.
                                pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                            }
                            MediaButton(Icons.Filled.PhotoCamera, "拍照", Modifier.weight(1f)) {
                                // Photo and video capture share one helper, which receives every
                                // holder and launcher it may need, including the permission
                                // launcher.
                                openCamera(
                                    "photo", context, modeState, imagesState, pendingCaptureState, pendingCameraState,
                                    camPermission, camPhoto, camVideo, captureVideo
                                )
                            }
                            MediaButton(Icons.Filled.Videocam, "录像", Modifier.weight(1f)) {
                                openCamera(
                                    "video", context, modeState, imagesState, pendingCaptureState, pendingCameraState,
                                    camPermission, camPhoto, camVideo, captureVideo
                                )
                            }
                        }
                        Text(
                            "图片和视频可以一起发：最多 9 张图片 + 1 个视频（1 分钟内）",
                            color = Jy.faint, fontSize = Fs.caption2
                        )
                        // 预览网格：视频在前，再是图片，各带 ×
                        val items = (if (videoUri != null) listOf<Uri?>(null) else emptyList()) + images
                        // A null entry stands for the video tile and always comes first. For
                        // example, a video plus 4 images gives 5 items, split into rows [video, a,
                        // b] and [c, d].
                        items.chunked(3).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                row.forEach { item ->
                                    Box(
                                        Modifier
                                            .weight(1f).height(96.dp)
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(Jy.card)
                                    ) {
                                        // Null marks the video tile. If the cover has not loaded,
                                        // or the frame could not be read, only the play icon shows
                                        // on the card background.
                                        if (item == null) {
                                            cover?.let {
                                                Image(
                                                    it.asImageBitmap(), null,
                                                    Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                                                )
                                            }
                                            Icon(
                                                Icons.Filled.PlayCircle, null,
                                                Modifier.align(Alignment.Center).size(30.dp), Color.White
                                            )
                                        } else {
                                            // Image tiles load straight from their content Uri
                                            // through Coil, cropped to fill the fixed 96 dp
                                            // height.
                                            AsyncImage(
                                                item, null, Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop
                                            )
                                        }
                                        Box(
                                            Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp)
                                                .clip(CircleShape).background(Color.Black.copy(alpha = 0.55f))
                                                .clickable {
                                                    // Removing the video resets all three video states
                                                    // together, so canPublish and the preview stop
                                                    // seeing it. Removing an image drops only the first
                                                    // entry equal to that Uri.
                                                    if (item == null) {
                                                        videoUri = null; cover = null; videoDuration = 0
                                                    } else images = images - item
                                                },
                                            contentAlignment = Alignment.Center
                                        ) { Icon(Icons.Filled.Close, "移除", Modifier.size(12.dp), Color.White) }
                                    }
                                }
                                // Short last rows are padded with weighted spacers, so tiles keep
                                // the same width as in full rows of three.
                                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionTitle("选择话题")
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Only one label can be selected at a time; tapping the selected chip
                            // clears the selection back to null.
                            labels.forEach { (id, name) ->
                                val sel = labelId == id
                                Text(
                                    name,
                                    color = if (sel) Color.White else Jy.primarySoft,
                                    fontSize = Fs.caption,
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(if (sel) Jy.primary else Jy.card)
                                        .clickable { labelId = if (sel) null else id }
                                        .padding(12.dp, 7.dp)
                                )
                            }
                        }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionTitle("自己生成话题")
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Jy.card)
                                .padding(14.dp, 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text("#", color = Jy.primarySoft, fontSize = Fs.title3, fontWeight = FontWeight.Bold)
                            // Free-text topic; a non-blank value alone is enough to enable
                            // publishing in mode 0.
                            PlainField(
                                value = topicName,
                                onValueChange = { topicName = it },
                                placeholder = "输入话题名，如：今晚失眠打卡",
                                modifier = Modifier.weight(1f)
                            )
                        }
                        Text(
                            "自定义话题会以 #话题名 显示在动态里，与其他星友一起讨论",
                            color = Jy.faint, fontSize = Fs.caption2
                        )
                    }
                }
                1 -> {
                    // The arguments are, in order, whether a video exists, the cover bitmap, the
                    // record action and the pick action. Recording goes through the same camera
                    // helper with the "video" kind.
                    VideoPickerBlock(
                        videoUri != null,
                        cover,
                        {
                            openCamera(
                                "video", context, modeState, imagesState, pendingCaptureState, pendingCameraState,
                                camPermission, camPhoto, camVideo, captureVideo
                            )
                        },
                        { pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) }
                    )
                    Text(
                        "发布后进入「视频」页的推荐列表",
                        color = Jy.faint, fontSize = Fs.caption2
                    )
                }
                else -> {
                    // 合集：新建合集或选已有合集，再填第几集
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionTitle("选择合集")
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            (listOf(Triple("0", "＋ 新建合集", "")) + mySeries).forEach { (id, name) ->
                                val sel = selectedSeriesId == id
                                // The first chip is the fixed "0" entry for creating a series,
                                // followed by the loaded series; a tap only changes
                                // selectedSeriesId.
                                Text(
                                    name,
                                    color = if (sel) Color.White else Jy.primarySoft,
                                    fontSize = Fs.caption,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(if (sel) Jy.primary else Jy.card)
                                        .clickable { selectedSeriesId = id }
                                        .padding(12.dp, 7.dp)
                                )
                            }
                        }
                        // "0" is the create-new sentinel. If the selected id is not in the current
                        // list, the info line is simply not shown.
                        if (selectedSeriesId != "0") {
                            mySeries.firstOrNull { it.first == selectedSeriesId }?.let { series ->
                                Text(
                                    "将发布到合集「${series.second}」 · 已有 ${series.third.ifBlank { "0" }} 集",
                                    color = Jy.faint, fontSize = Fs.caption
                                )
                            }
                        } else {
                            // The title is only needed for a new series; canPublish requires it to
                            // be non-blank while "0" is selected.
                            PlainField(
                                value = seriesName,
                                onValueChange = { seriesName = it },
                                placeholder = "输入新合集标题，如：星港值班室",
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                                    .background(Jy.card).padding(12.dp)
                            )
                        }
                    }
                    // Because non-digits are filtered out on every change, episodeName is always
                    // empty or digits only, and canPublish requires it to be non-blank.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionTitle("第几集")
                        // 只保留数字
                        PlainField(
                            value = episodeName,
                            onValueChange = { episodeName = it.filter { c -> c.isDigit() } },
                            placeholder = "如：3（表示第 3 集）",
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                                .background(Jy.card).padding(12.dp),
                            keyboardType = KeyboardType.Number
                        )
                        Text(
                            "单次只能发布一集；下次可继续选择该合集追加新集",
                            color = Jy.faint, fontSize = Fs.caption2
                        )
                    }
                    // Same picker block as in the video mode, so a video already chosen there is
                    // still shown here.
                    VideoPickerBlock(
                        videoUri != null,
                        cover,
                        {
                            openCamera(
                                "video", context, modeState, imagesState, pendingCaptureState, pendingCameraState,
                                camPermission, camPhoto, camVideo, captureVideo
                            )
                        },
                        { pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) }
                    )
                }
            }
        }
    }
}

/**
 * Only a Uri is produced; the file itself is left for the capture app to write. The authority
 * "$packageName.files" must match a FileProvider declared for the app, or getUriForFile throws.
 */
internal fun Context.cameraUri(ext: String): Uri {
    val dir = File(cacheDir, "camera").also { it.mkdirs() }
    // The name comes from the current time in milliseconds, so two calls within the same
    // millisecond would get the same file.
    val file = File(dir, "jy_${System.currentTimeMillis()}.$ext")
    return FileProvider.getUriForFile(this, "$packageName.files", file)
}

// 发布动态；填写了话题时先尝试创建话题标签，失败则把 #话题 拼进正文
internal fun publishDynamic(
    text: String, topic: String, labelId: String,
    thumbs: List<String>, href: String = "", videoThumb: String = "",
) {
    // Runs blocking network calls, so callers must invoke it off the main thread. Any exception
    // from the main post request reaches the caller.
    var content = text.trim()
    // Whitespace and then leading or trailing '#' are stripped; for example, "  #失眠# " becomes
    // "失眠", while a '#' in the middle is kept.
    val topicClean = topic.trim().trim('#')
    var finalLid = labelId
    if (topicClean.isNotBlank()) {
        // Any failure while creating the label, including a missing object or field, becomes an
        // empty id.
        finalLid = runCatching {
            Api.get("Dynamic.setDynamicLabel", mapOf("name" to topicClean))
                .optJSONObject(0)?.let { it.str("labelid") }.orEmpty()
        }.getOrDefault("")
        // Fallback example: text "hi", topic "夜" and a failed create give the content "hi #夜" with
        // the original labelId kept; empty text gives "#夜".
        if (finalLid.isBlank() || finalLid == "0") {
            finalLid = labelId
            content = if (content.isBlank()) "#$topicClean" else "$content #$topicClean"
        }
    }
    // href wins over thumbs, so a post with both a video and images is type "2", and the images
    // still travel in "thumb".
    val type = when {
        href.isNotBlank() -> "2"
        thumbs.isNotEmpty() -> "1"
        else -> "0"
    }
    // The signature covers only uid and type, not the title or media fields.
    val sign = Signer.sign(mapOf("uid" to Session.uid, "type" to type))
    val title = content.ifBlank { "分享助眠瞬间" }
    // Image Uris or URLs are joined with ';' into a single thumb field; an empty list gives an
    // empty string.
    Api.get("Dynamic.SetDynamic", mapOf(
        "title" to title,
        "type" to type,
        "thumb" to thumbs.joinToString(";"),
        "href" to href,
        "video_thumb" to videoThumb,
        "labelid" to finalLid,
        "sign" to sign,
    ))
    // Video posts also create a video entry; any failure here is swallowed, so the post above
    // still stands. The thumb falls back to the first image when no video cover is given.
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
internal fun videoSeconds(ctx: Context, uri: Uri): Int = runCatching {
    val mmr = MediaMetadataRetriever()
    mmr.setDataSource(ctx, uri)
    // A missing or unparseable duration counts as 0 ms.
    val ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        ?.toLongOrNull() ?: 0L
    // Integer division truncates, so 59,999 ms gives 59 seconds.
    mmr.release()
    (ms / 1000).toInt()
}.getOrDefault(0)

// 发布视频并同步一条视频动态；scene == 2 时作为合集剧集发布（必要时先新建合集）
internal fun publishVideo(
    scene: Int, title: String, videoUrl: String, coverUrl: String,
    existingSeries: String, newSeriesTitle: String, episode: String,
) {
    // Example: scene 2 with " 3 " gives "3", and a blank value gives "0"; every other scene uses
    // "0".
    val epNum = if (scene == 2) episode.trim().ifBlank { "0" } else "0"
    // The series id is "0" outside series mode, the chosen id when one exists, and otherwise comes
    // from creating a new series.
    val seriesId = when {
        scene != 2 -> "0"
        existingSeries != "0" -> existingSeries
        else -> {
            val t = newSeriesTitle.trim()
            // Thrown before any request is made, so nothing is posted when a new series has no
            // title.
            if (t.isEmpty()) throw ApiException("请填写合集标题或选择已有合集")
            // If the created id comes back blank, the episode is still posted with series "0".
            val r = Api.get("Video.createSeries", mapOf("title" to t, "cover" to coverUrl, "intro" to ""))
                .optJSONObject(0)?.let { it.str("seriesid") }.orEmpty()
            r.ifBlank { "0" }
        }
    }
    // A blank title falls back to an episode label such as "第3集" in series mode.
    val t = title.trim().ifBlank { if (scene == 2) "第${epNum}集" else "分享视频" }
    // The video entry is sent first; if it throws, the follow-up post below is never sent.
    Api.get("Video.setVideo", mapOf(
        "title" to t,
        "thumb" to coverUrl,
        "href" to videoUrl,
        "anyway" to "1.8",
        "is_drama" to if (scene == 2) "1" else "0",
        "series_id" to seriesId,
        "episode" to epNum,
    ))
    // The matching post always has type "2", no image thumbs and label "0", with the video cover
    // reused as video_thumb.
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
internal fun videoFrame(ctx: Context, uri: Uri): Bitmap? = runCatching {
    val mmr = MediaMetadataRetriever()
    mmr.setDataSource(ctx, uri)
    // getFrameAtTime takes microseconds, so 300,000 is 0.3 s; it may return null when no frame can
    // be decoded, and any exception also becomes null.
    val b = mmr.getFrameAtTime(300_000)
    mmr.release()
    b
}.getOrNull()
