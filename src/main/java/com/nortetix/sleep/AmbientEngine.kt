/*
 * Mixes eight synthesized ambient sounds into one mono 16-bit PCM stream at 22050 Hz. set stores a
 * clamped volume, then starts or stops playback depending on whether any volume exceeds 0.01.
 * start opens a streaming AudioTrack and a worker thread that fills 1024-sample blocks from the
 * shared vols array. The worker loops until running is cleared or a newer run replaces it, then
 * stops and releases its own track.
 */
package com.nortetix.sleep

import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.sin
import kotlin.random.Random

/** 本地合成环境音叠加播放。音量数组里全 0 时静音。 */
class AmbientEngine {
    // 8 个声音：雨 海浪 森林 篝火 风 溪流 虫鸣 白噪音
    val names = listOf("雨", "海浪", "森林", "篝火", "风", "溪流", "虫鸣", "白噪音")
    /**
     * Per-sound volumes in 0..1, indexed like names; the worker reads them every sample, so
     * changes apply almost immediately.
     */
    private val vols = FloatArray(8)

    private val rate = 22050
    @Volatile private var running = false
    /**
     * Each start takes a new number, so an older worker can tell it has been superseded.
     */
    @Volatile private var runs = 0
    private var thread: Thread? = null

    fun volume(i: Int) = vols[i]

    fun set(i: Int, v: Float) {
        vols[i] = v.coerceIn(0f, 1f)
        // Example: setting index 2 to 1.5 stores 1.0 and starts playback. Setting it back to 0
        // stops playback only if every other volume is at most 0.01.
        if (vols.any { it > 0.01f }) start() else stop()
    }

    fun stopAll() {
        vols.fill(0f)
        stop()
    }

    val playing get() = vols.any { it > 0.01f }

    private fun start() {
        if (running) return
        running = true
        val run = ++runs
        val minBuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(minBuf * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track.play()
        thread = Thread {
            val block = ShortArray(1024)
            var t = 0.0
            val rnd = Random(1)
            // A worker whose run was stopped ends even if a newer run has set running again.
            while (running && runs == run) {
                for (i in block.indices) {
                    val n = rnd.nextDouble() * 2 - 1
                    var s = 0.0
                    if (vols[0] > 0) s += n * crack(t) * vols[0]                 // 雨
                    if (vols[1] > 0) s += n * sin(0.35 * t) * vols[1]            // 海浪
                    if (vols[2] > 0) s += n * (0.4 + sin(0.08 * t) * 0.6) * vols[2] // 森林
                    if (vols[3] > 0) s += n * crack(t * 3) * vols[3]             // 篝火
                    if (vols[4] > 0) s += n * (0.5 + sin(0.05 * t) * 0.5) * vols[4] // 风
                    if (vols[5] > 0) s += sin(2.2 * t) * 0.3 * vols[5] + 0.2 * n * vols[5] // 溪流
                    if (vols[6] > 0) s += (if (((t * 8).toInt()) % 17 == 0) sin(40 * t) * vols[6] else 0.0) // 虫鸣
                    if (vols[7] > 0) s += n * vols[7]                            // 白噪音
                    // Clipping to ±1 and scaling by 14000 keeps samples inside the 16-bit range,
                    // e.g. s = 1.3 becomes 14000.
                    block[i] = (s.coerceIn(-1.0, 1.0) * 14000).toInt().toShort()
                    t += 1.0 / rate
                }
                track.write(block, 0, block.size)
            }
            track.stop()
            track.release()
        }.apply { start() }
    }

    // 简单"噼啪"噪声门，模拟雨滴/篝火
    private fun crack(t: Double) = if (((t * 40).toInt()) % 11 == 0) 1.0 else 0.15

    private fun stop() {
        // Only signals the worker; it finishes its current block before stopping and releasing the
        // track.
        running = false
        thread = null
    }
}
