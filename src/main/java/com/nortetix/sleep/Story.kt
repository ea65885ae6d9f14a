/*
 * Holds one bedtime story and builds it from JSON, reading each field with the str helper.
 */
package com.nortetix.sleep

import org.json.JSONObject

/** 睡前故事：有 href 播录音，否则朗读 body。 */
data class Story(val id: String, val title: String, val href: String, val body: String) {
    companion object {
        fun from(o: JSONObject) = Story(o.str("id"), o.str("title"), o.str("href"), o.str("body"))
    }
}
