/*
 * Extends the system video-capture contract so the camera intent it launches carries a duration
 * limit.
 */
package com.nortetix.sleep

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts

// 录视频契约子类：调起系统相机录像，并按 limitSeconds（秒）限制时长。
internal class CaptureVideoLimited : ActivityResultContracts.CaptureVideo() {
    /**
     * Read when the intent is built, so set it before launching; the unit is seconds.
     */
    var limitSeconds = 60
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input).putExtra(MediaStore.EXTRA_DURATION_LIMIT, limitSeconds)
}
