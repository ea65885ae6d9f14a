package com.nortetix.sleep

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

// 素材按钮的统一样式：圆角卡片 + 图标 + 文字
@Composable
private fun MediaButton(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first so the weight set in the Row applies. Clipping before the
    // background rounds the card colour, and clickable before padding makes the padded area
    // tappable with the ripple clipped to the shape.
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
private fun VideoPickerBlock(reselect: Boolean, bitmap: Bitmap?,
                            onRecord: () -> Unit, onPick: () -> Unit) {
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        SectionTitle("视频内容（单次仅一个）")
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take weight 1f, so they split the row width equally whatever their
            // labels.
            MediaButton(Icons.Filled.VideoLibrary, if (reselect) "重新选择" else "从相册选择", Modifier.weight(1f), onPick)
            MediaButton(Icons.Filled.Videocam, "直接录制", Modifier.weight(1f), onRecord)
        }
        // 封面预览：居中叠加播放图标
        if (bitmap != null) {
            // Clipping the Box rounds the corners of the cropped cover, since Crop fills the full
            // 180dp box and cuts off the overflow.
            Box(Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center) {
                Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // Declared after the Image, so the icon draws on top of the cover.
                Icon(Icons.Filled.PlayCircle, null, Modifier.size(48.dp), tint = Color.White)
            }
        }
    }
}
