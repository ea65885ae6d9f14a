/*
 * 后端替身的生成内容（stand-in for the backend's media files and for the Open-Meteo forecast service）：
 * /media/<名>.wav 按名字生成可循环的噪声（white/pink/brown/wave），/media/<名>.png 按名字生成渐变占位图；
 * /v1/forecast 按经纬度与当前时间算出当天逐小时天气，形状与 loadWeather 读取的一致。
 */
package com.nortetix.backend

import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject

object Media {
    fun make(name: String): ByteArray = if (name.endsWith(".wav")) noise(name.substringBefore('.')) else image(name)

    /** 8 秒 22.05kHz 16 位单声道噪声。 */
    private fun noise(kind: String): ByteArray {
        val rate = 22050; val n = rate * 8
        val r = java.util.Random(kind.hashCode().toLong())
        val buf = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        var b0 = 0.0; var b1 = 0.0; var b2 = 0.0; var brown = 0.0
        for (i in 0 until n) {
            val w = r.nextGaussian() * 0.2
            b0 = 0.99765 * b0 + w * 0.099; b1 = 0.963 * b1 + w * 0.2965; b2 = 0.57 * b2 + w * 1.0527
            brown = (brown + w * 0.1) * 0.998
            val v = when (kind) {
                "white" -> w
                "brown" -> brown * 3
                "wave" -> brown * 3 * (0.6 + 0.4 * sin(2 * PI * i / n))
                else -> (b0 + b1 + b2 + w * 0.1848) * 0.3
            }
            buf.putShort((v.coerceIn(-1.0, 1.0) * 12000).toInt().toShort())
        }
        return buf.array()
    }

    private fun image(name: String): ByteArray {
        val h = name.hashCode()
        val img = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            paint = GradientPaint(0f, 0f, Color.getHSBColor((h and 0xff) / 255f, 0.45f, 0.55f), 240f, 240f,
                Color.getHSBColor((h shr 8 and 0xff) / 255f, 0.5f, 0.25f))
            fillRect(0, 0, 240, 240); dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

object Weather {
    /** latitude/longitude 必填；时区按经度每 15° 一小时（timezone=auto 的近似）。 */
    fun forecast(q: Map<String, String>): JSONObject {
        val lat = q["latitude"]?.toDoubleOrNull(); val lng = q["longitude"]?.toDoubleOrNull()
        if (lat == null || lng == null || abs(lat) > 90 || abs(lng) > 180) return obj("error" to true, "reason" to "Invalid coordinates")
        // The offset is applied whatever the query says about timezone, so a request without a
        // timezone still gets local hours; Open-Meteo itself answers in GMT unless a timezone is
        // asked for.
        val offset = (lng / 15).roundToInt()
        val local = now() + offset * 3_600_000L
        val date = LocalDate.ofEpochDay(Math.floorDiv(local, 86_400_000L))
        val hourNow = (Math.floorMod(local, 86_400_000L) / 3_600_000).toInt()
        // 年均温随纬度降低，夏季（北半球 7 月、南半球 1 月）偏暖，午后 15 时最暖
        val season = cos(2 * PI * (date.dayOfYear - 200) / 365.25) * (if (lat >= 0) 1 else -1)
        fun rnd(vararg k: Any) = java.util.Random(k.contentHashCode().toLong()).nextDouble()
        fun temp(h: Int) = 28 - 0.4 * abs(lat) + season * 0.3 * abs(lat) + 4 * sin(2 * PI * (h - 9) / 24) + 2 * rnd(lat.toInt(), lng.toInt(), date, h / 6)
        fun code(h: Int) = intArrayOf(0, 0, 1, 2, 3, 3, 45, 61, 63, 80, 95)[(rnd(date, h / 6, (lat * 10).toInt(), (lng * 10).toInt()) * 11).toInt()]
            .let { if (temp(h) < 0 && it in 61..82) 71 else it }
        val hours = 0 until 24
        val t = { h: Int -> "${date}T%02d:00".format(h) }
        // Any hourly or current_weather choices in the query are ignored here: every answer
        // carries current_weather and four hourly series for one local day, while Open-Meteo
        // returns only the requested variables and, by default, seven days of hours.
        return obj("latitude" to lat, "longitude" to lng, "utc_offset_seconds" to offset * 3600,
            "current_weather" to obj("time" to t(hourNow), "temperature" to (temp(hourNow) * 10).roundToInt() / 10.0,
                "windspeed" to (3 + 15 * rnd(lng.toInt(), date)).roundToInt(), "weathercode" to code(hourNow)),
            "hourly" to obj("time" to arr(hours.map(t)), "temperature_2m" to arr(hours.map { (temp(it) * 10).roundToInt() / 10.0 }),
                "weathercode" to arr(hours.map(::code)),
                "relativehumidity_2m" to arr(hours.map { (55 + 20 * cos(2 * PI * (it - 4) / 24) + (if (code(it) >= 45) 20 else 0)).roundToInt().coerceAtMost(100) })))
    }
}
