/*
 * Fetches current weather and an hourly forecast for Place's coordinates and builds a WeatherNow.
 * It returns null when the coordinates are blank, the request fails or a required block is
 * missing; humidity is optional and stays empty without it. The fetch blocks, so callers must stay
 * off the main thread.
 */
package com.nortetix.sleep

import org.json.JSONObject
import java.net.URL

// 从 Open-Meteo 取当前天气和接下来的逐小时预报。
fun loadWeather(): WeatherNow? {
    if (Place.lng.isBlank() || Place.lat.isBlank()) return null
    // 天气服务地址可由系统属性 weather.url 指向别处（如本机的后端替身）。
    val url = (System.getProperty("weather.url") ?: "https://api.open-meteo.com/v1/forecast") + "?latitude=${Place.lat}&longitude=${Place.lng}" +
        "&current_weather=true&hourly=temperature_2m,relativehumidity_2m,weathercode&forecast_days=1&timezone=auto"
    val root = runCatching { JSONObject(URL(url).readText()) }.getOrNull() ?: return null
    val cur = root.optJSONObject("current_weather") ?: return null
    val h = root.optJSONObject("hourly") ?: return null
    val times = h.optJSONArray("time") ?: return null
    val temps = h.optJSONArray("temperature_2m") ?: return null
    val codes = h.optJSONArray("weathercode") ?: return null
    val hum = h.optJSONArray("relativehumidity_2m")
    // 只取当前小时及之后的时段，最多 24 个。
    val nowHour = cur.optString("time").substringAfter("T").take(2).toIntOrNull() ?: 0
    var humidity = ""
    val hours = ArrayList<HourBit>()
    for (i in 0 until times.length()) {
        val t = times.optString(i)
        val hour = t.substringAfter("T").take(2).toIntOrNull() ?: continue
        if (hour < nowHour) continue
        // Humidity is read once, from the first hour that is kept.
        if (humidity.isBlank() && hum != null) humidity = "${hum.optInt(i)}%"
        hours.add(HourBit(t.substringAfter("T").take(5), "${Math.round(temps.optDouble(i))}°", codes.optInt(i)))
        if (hours.size >= 24) break
    }
    return WeatherNow("${Math.round(cur.optDouble("temperature"))}°", weatherName(cur.optInt("weathercode")),
        "风速 ${Math.round(cur.optDouble("windspeed"))} km/h", humidity, hours)
}

// WMO 天气码转中文描述。
fun weatherName(code: Int) = when (code) {
    0 -> "晴朗"; 1, 2 -> "多云"; 3 -> "阴天"; 45, 48 -> "有雾"
    in 51..67 -> "有雨"; in 71..77 -> "有雪"; in 80..82 -> "阵雨"; in 95..99 -> "雷雨"; else -> "天气"
}
