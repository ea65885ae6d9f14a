/*
 * Holds backdrop and floating-ball settings as Compose state, so readers recompose when load()
 * refills them from the first object of the Home.getBackground response; solid() derives an opaque
 * color from the stored text.
 */
package com.nortetix.sleep

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

// 应用背景与悬浮球配置，由 Home.getBackground 拉取。
object Backdrop {
    var type by mutableStateOf("default")      // 默认 default
    var color by mutableStateOf("")            // 十六进制，如 DFD3CC
    var image by mutableStateOf("")            // 背景图

    var ballOn by mutableStateOf(false)
    var ballImage by mutableStateOf("")
    var ballProduct by mutableStateOf("0")     // 商品 id
    var ballVer by mutableStateOf("0")

    fun load() {
        // A failed call or a missing first element returns early and keeps every field's previous
        // value.
        val o: JSONObject = runCatching { Api.get("Home.getBackground").optJSONObject(0) }.getOrNull() ?: return
        type = o.str("type").ifBlank { "default" }
        color = o.str("color")
        image = o.str("image")
        // Without a float_ball object the ball fields keep their previous values.
        o.optJSONObject("float_ball")?.let { f ->
            ballOn = f.str("on") == "1"
            ballImage = f.str("image")
            ballProduct = f.str("productid").ifBlank { "0" }
            ballVer = f.str("ver").ifBlank { "0" }
        }
    }

    // 纯色背景的 Compose 颜色（非法值返回 null）。
    fun solid(): Color? {
        val hex = color.trim().removePrefix("#")
        if (hex.length != 6) return null
        // Alpha is forced opaque: "#DFD3CC" trims to "DFD3CC", parses to 0xDFD3CC and yields
        // 0xFFDFD3CC.
        return hex.toLongOrNull(16)?.let { Color(it or 0xFF000000L) }
    }
}
