/*
 * Returns the JSONObject elements of a JSONArray, dropping entries that are not objects; the
 * extension form delegates here.
 */
package com.nortetix.sleep

import org.json.JSONArray
import org.json.JSONObject

fun jsonList(arr: JSONArray): List<JSONObject> = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
@JvmName("jsonListOf") fun JSONArray.jsonList(): List<JSONObject> = jsonList(this)
