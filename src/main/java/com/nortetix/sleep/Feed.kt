/*
 * Each feed pairs a display title with the API method name used to fetch it.
 */
package com.nortetix.sleep

enum class Feed(val title: String, val api: String) {
    Recommend("推荐", "Dynamic.getRecommendDynamics"),
    Newest("最新", "Dynamic.getNewDynamic"),
    Following("关注", "Dynamic.getAttentionDynamic"),
    Nearby("星空", "User.getNearby")
}
