/*
 * Holds one radio channel read from a JSON object, keeping every field as a string.
 */
package com.nortetix.sleep

import org.json.JSONObject

data class RadioChannel(
    val id: String,
    val uid: String,
    val name: String,
    val intro: String,
    val image: String,
    val online: String
) {
    companion object {
        /**
         * A blank online value becomes "0", so callers that read it as a count get zero instead of
         * an empty string.
         */
        fun from(o: JSONObject) = RadioChannel(
            id = o.str("id"),
            uid = o.str("uid"),
            name = o.str("name"),
            intro = o.str("intro"),
            image = o.str("image"),
            online = o.str("online").ifBlank { "0" }
        )
    }
}
