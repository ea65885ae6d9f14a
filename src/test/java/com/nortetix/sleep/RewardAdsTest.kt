package com.nortetix.sleep

import android.app.Activity
import android.content.ContextWrapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 66: a watched reward ad (GDT stand-in) goes on to Grab.adBoost on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RewardAdsTest {
    @Test fun boostReachesReward() = runBlocking {
        TestBackend.register("13900000066")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(RewardAds.boost(ContextWrapper(activity)))
        assertEquals("胜率已提升", AppState.toast)
    }
}
