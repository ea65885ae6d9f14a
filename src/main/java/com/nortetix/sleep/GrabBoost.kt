/*
 * Parses a grab-boost JSON object once, at construction, into integers. Each integer is read with
 * str and toIntOrNull, and it falls back to a fixed default when the object, the key or the number
 * is missing. value and cfg look up the stored items and config objects later.
 */
package com.nortetix.sleep

import org.json.JSONObject

/** 抢单加速信息（空/失败 => 上限 90，其余为 0） */
class GrabBoost(o: JSONObject?) {
    val total: Int   = o?.str("total")?.toIntOrNull() ?: 0
    val cap: Int     = o?.str("cap")?.toIntOrNull() ?: 90
    val invites: Int = o?.str("invites")?.toIntOrNull() ?: 0
    val adLeft: Int  = o?.str("ad_left")?.toIntOrNull() ?: 0

    private val items = o?.optJSONObject("items")
    // 额度配置
    private val config = o?.optJSONObject("config")
    /**
     * cfg returns def for a blank config value, the same as for a missing key.
     */
    fun cfg(k: String, def: String): String = config?.str(k)?.takeIf { it.isNotBlank() } ?: def

    // 邀请阶梯（invite_stage）
    private val stage = o?.optJSONObject("invite_stage")
    val stageNo: Int = stage?.str("stage")?.toIntOrNull() ?: 1          // 当前第几档
    val slots: Int   = stage?.str("slots")?.toIntOrNull() ?: 3
    val filled: Int  = stage?.str("filled")?.toIntOrNull() ?: 0        // 本档已填
    val each: Int    = stage?.str("each")?.toIntOrNull() ?: 10            // 每档额度

    // 受邀者列表
    val invitees: List<JSONObject> = o?.optJSONArray("invitees")?.jsonList() ?: emptyList()

    fun value(k: String): Int = items?.str(k)?.toIntOrNull() ?: 0
}
