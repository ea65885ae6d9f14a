/*
 * Records microphone audio into a cache file as mono 16 kHz AAC in MPEG-4; start opens the
 * recorder, then stop or cancel releases it.
 */
package com.nortetix.sleep

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** 语音条录音：MediaRecorder 写 AAC m4a。 */
class VoiceRecorder(private val context: Context) {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    @Suppress("DEPRECATION")
    fun start(): Boolean = runCatching {
        val f = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        // API 31 and later use the Context constructor; older versions need the deprecated one.
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context)
        else MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioSamplingRate(16000)
        r.setAudioChannels(1)
        r.setOutputFile(f.absolutePath)
        // On failure the recorder is released, and start returns false with no state set.
        runCatching { r.prepare(); r.start() }.onFailure { r.release() }.getOrThrow()
        rec = r
        file = f
        startedAt = System.currentTimeMillis()
        true
    }.getOrElse { false }

    /** 停止并返回 (文件路径, 时长秒) */
    @Suppress("DEPRECATION")
    fun stop(): Pair<String?, Int> {
        val r = rec ?: return null to 0
        rec = null
        // Truncated to whole seconds, so 2999 ms gives 2.
        val secs = ((System.currentTimeMillis() - startedAt) / 1000).toInt()
        // If stop throws, the path is withheld but the recorder is still released.
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        return (if (ok) file?.absolutePath else null) to secs
    }

    fun cancel() {
        val r = rec ?: return
        runCatching { r.stop() }
        r.release()
        rec = null
    }
}
