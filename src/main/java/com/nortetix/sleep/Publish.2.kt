package com.nortetix.sleep

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            // The video upload's progress runs from 0.03 to 0.88 when there are no images, and
            // only to 0.6 when there are, leaving room for image progress.
            val mediaWeight = if (images.isEmpty()) 0.88f else 0.6f
            if (videoUri != null) {
                val uploaded = Api.upload(
                    context, videoUri, "video/mp4", "video.mp4",
                    reporter.span(0.03f, mediaWeight, "正在上传视频…")
                )
                videoPath = uploaded.optString("path")
                videoCover = publishCoverPath(coverBitmap)
            }
            // Image progress runs from this base toward 0.9. For example, three images with no
            // video report 0.05, 0.33 and 0.62.
            val mediaBase = if (videoUri != null) 0.6f else 0.05f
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
            // The video modes need a video. Without one, nothing is uploaded and ApiException is
            // thrown.
            val videoUpload = videoUri ?: throw ApiException("请选择视频")
            val uploaded = Api.upload(
                context, videoUpload, "video/mp4", "video.mp4",
                reporter.span(0.03f, 0.88f, "正在上传视频…")
            )
            val videoPath = uploaded.optString("path")
            reporter.update(0.9f, "正在上传封面…")
            // If the cover path is blank, the video path is used as the cover.
            val coverPath = publishCoverPath(coverBitmap).ifBlank { videoPath }
            reporter.update(0.94f, "正在发布…")
            publishVideo(mode, text, videoPath, coverPath, pickedSeries, newSeries, episodeTitle)
        }
    }
    // This always returns null when it returns normally.
    return null
}

private fun selectPublishType(
    mode: Int,
    scope: CoroutineScope,
    typeState: MutableIntState,
    pickedUris: MutableState<List<Uri>>,
    seriesList: MutableState<List<String>>
) {
    setStepState(typeState, mode)
    // Every mode except 0 starts with no picked media.
    if (mode != 0) {
        setPickedUris(pickedUris, emptyList())
    }
    // Only mode 2 needs the series list. It loads in the given scope, so the selection returns
    // right away.
    if (mode == 2) {
        scope.launch { loadSeriesList(seriesList) }
    }
}

// Tapping the already picked series clears the choice
private fun togglePickedSeries(selected: Boolean, series: String, state: MutableState<String?>) {
    setPickedSeries(state, if (selected) null else series)
}

private fun onNewSeriesChange(value: String, state: MutableState<String>) {
    setNewSeries(state, value)
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        color = Jy.text,
        fontSize = Fs.subheadline,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun TypeOption(
    title: String,
    subtitle: String,
    icon: ImageVector,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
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
        // The description is null because the title text below already labels the option.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = fg)
        Text(text = title, color = fg, fontSize = Fs.subheadline,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        Text(text = subtitle, color = fg, fontSize = Fs.caption2, maxLines = 1)
    }
}
