package com.nortetix.sleep

/**
 * Any exception from the follow request becomes a failed Result.
 */
internal fun followClipUser(clip: SleepClip): Result<String> = runCatching { CommunityApi.follow(clip.uid) }
