/*
 * Provides lenient JSON field readers that turn absent or null fields into an empty string or
 * zero.
 */
package com.nortetix.sleep

import org.json.JSONObject

/** JSONObject 取字段即转字符串（null/缺失 -> ""） */
fun JSONObject.str(key: String): String =
    if (has(key) && !isNull(key)) opt(key)?.toString() ?: "" else ""

/**
 * Parses the value as a Double and truncates it, so "3.9" gives 3.
 */
fun JSONObject.num(key: String): Int = str(key).toDoubleOrNull()?.toInt() ?: 0

@JvmName("strOf") fun str(o: JSONObject, key: String): String = o.str(key)
