/*
 * Holds current weather as display strings plus a list of HourBit entries.
 */
package com.nortetix.sleep

data class WeatherNow(
    val temperature: String,   // 温度
    val condition: String,     // 天气情况
    val wind: String,          // 风力
    val humidity: String,      // 湿度
    val hourly: List<HourBit>
)
