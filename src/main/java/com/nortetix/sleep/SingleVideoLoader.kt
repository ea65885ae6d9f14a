/*
 * Fetches one video by id; a missing first element or parse error fails the Result.
 */
package com.nortetix.sleep

internal fun loadSingleVideo(videoId: String): Result<SleepClip> = runCatching {
    val info = Api.get("Video.getVideo", mapOf("videoid" to videoId)).optJSONObject(0)!!
    SleepClip.from(info)
}
