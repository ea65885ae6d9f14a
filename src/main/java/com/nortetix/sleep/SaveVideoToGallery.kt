/*
 * Downloads a URL on the IO dispatcher into a new MediaStore video entry and reports the outcome
 * through AppState.show. Any exception inside runCatching ends as the failure message.
 */
package com.nortetix.sleep

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 下载视频写入系统相册（Movies），结果以提示告知。 */
suspend fun saveVideoToGallery(context: Context, url: String) {
    val ok = url.isNotBlank() && withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, "sleep_${System.currentTimeMillis()}.mp4")
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // This column is only set from Android 10 (Q), the version where it exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
            }
            val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法写入相册")
            try {
                URL(Api.abs(url)).openStream().use { input -> resolver.openOutputStream(uri)!!.use { input.copyTo(it) } }
            } catch (e: Exception) {
                // 下载失败不留半个文件
                resolver.delete(uri, null, null)
                // Rethrown after the cleanup so runCatching records a failure.
                throw e
            }
        }.isSuccess
    }
    AppState.show(if (ok) "已保存到相册" else "保存失败")
}
