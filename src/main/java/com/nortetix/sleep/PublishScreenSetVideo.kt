package com.nortetix.sleep

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/** 一次性取视频时长与视频帧 */
suspend fun videoSecondsAndFrame(context: Context, uri: Uri): Pair<Int, Bitmap?> =
    videoSeconds(context, uri) to videoFrame(context, uri)
