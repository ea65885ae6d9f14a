/*
 * Drives the radio tab and the channel screens under Robolectric against the in-process test
 * backend. It covers the ambient mixer, the server white-noise player, the sleep timer, the story
 * player, check-in streaks, the nightly reminder alarm, location weather, and channel listing,
 * creation, chat and dissolving. AppState, RadioState and Place are singletons that outlive a
 * test, so setUp resets them and tearDown stops every player and the timer. Composition effects
 * run on a StandardTestDispatcher, so steps either poll with until() or advance the paused main
 * looper with idle() instead of asserting straight after a click.
 */
package com.nortetix.sleep

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.nortetix.backend.Db
import com.nortetix.backend.today
import java.io.File
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 39-49: the radio tab and the channels, rendered on the backend stand-in's data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")   // tall enough that no step scrolls: a scroll waits on the standard dispatcher
class RadioJobsTest {
    /**
     * The lower order makes this the outer rule, so it starts before the compose rule and finishes
     * after the compose rule has torn down.
     */
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    /**
     * With a StandardTestDispatcher, composition effects run only when the test scheduler
     * advances, not eagerly on launch.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * A getter, not a stored value, so each access returns the current test's application.
     */
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new test instance per test, so each test gets an engine with no layers
     * playing, and tearDown stops it.
     */
    private val engine = AmbientEngine()

    @Before fun setUp() {
        // Starts the backend on first use only and initialises Session; it must run before any
        // screen asks the backend for data.
        TestBackend.init()
        // MediaPlayer stand-in: every source prepares at once and plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Several tests compare AppState.toast for equality, so a toast or user left by an earlier
        // test would skew them.
        AppState.toast = null; AppState.user = null
        // Clearing weather, the location-asked flag and the check-in state makes the tab reload
        // them; checkinDates is cleared in place.
        RadioState.weather = null; Place.asked = false; RadioState.checkedToday = false; RadioState.checkinStreak = 0; RadioState.checkinDates.clear()
    }

    /**
     * setTimer(0) cancels any pending sleep timer so a scheduled stop cannot fire in the next
     * test.
     */
    @After fun tearDown() { engine.stopAll(); UploadedAmbientPlayer.stopAll(); StoryPlayer.stop(); RadioState.setTimer(0) }

    /**
     * RadioScreen's trailing callback is not exercised here, so an empty lambda is passed.
     */
    private fun radio() = rule.setContent { RadioScreen(engine) {} }
    /**
     * The channel screens read LocalNav, so a nav controller must be provided even though no graph
     * is set on it.
     */
    private fun screen(content: @Composable () -> Unit) =
        rule.setContent { CompositionLocalProvider(LocalNav provides rememberNavController(), content = content) }
    /** Shown outside the text fields (typed text is not yet sent or created). */
    private fun shown(text: String) = rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fails with a timeout if c is still false after 30 seconds.
     */
    private fun until(c: () -> Boolean) = rule.waitUntil(30_000, c)
    /**
     * Runs every task due on the paused main looper within d, which drives MediaPlayer preparation
     * and the timer countdown without real waiting.
     */
    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)
    /**
     * Screens read AppState.user, while TestBackend.login only fills Session, so both are set
     * here.
     */
    private fun login(mobile: String) = TestBackend.login(mobile).also { AppState.user = it }

    /**
     * A tap on a layer slider sets the volume by the x position: center gives about 0.5,
     * centerRight about 1 and centerLeft 0, checked with a 0.05 tolerance.
     */
    @Test fun mixerRaisesAndLowersLayersAndAllZeroStops() {
        radio()
        rule.onNodeWithContentDescription("雨").performTouchInput { click(center) }
        rule.onNodeWithContentDescription("海浪").performTouchInput { click(centerRight) }
        assertEquals(0.5f, engine.volume(0), 0.05f); assertEquals(1f, engine.volume(1), 0.05f); assertTrue(engine.playing)
        rule.onNodeWithContentDescription("海浪").performTouchInput { swipeLeft() }
        // Layer 1 is now 0 but layer 0 is still about 0.5, so the engine keeps playing.
        assertEquals(0f, engine.volume(1)); assertTrue(engine.playing)
        rule.onNodeWithContentDescription("雨").performTouchInput { click(centerLeft) }
        // With every layer at zero the engine stops.
        assertFalse(engine.playing)
        // lowered to zero and raised again at once: the stopped run's worker ends, one plays on
        engine.set(0, .5f); engine.set(0, 0f); engine.set(0, .5f)
        // Workers run on real threads outside the looper, so this waits for the stopped run's
        // thread to exit before threads are counted.
        Thread.sleep(300)
        // Counts live threads with a frame from AmbientEngine or a nested class, whose names share
        // that prefix; one means the stop and quick restart left a single worker.
        assertEquals(1, Thread.getAllStackTraces().keys.count { t -> t.stackTrace.any { it.className.startsWith(AmbientEngine::class.java.name) } })
    }

    @Test fun serverWhiteNoisePlaysPausesAndTakesVolume() {
        radio()
        // Sounds load from the backend asynchronously after the tab opens.
        until { RadioState.sounds.isNotEmpty() }
        val s = RadioState.sounds.first()
        rule.onNodeWithContentDescription("播放 ${s.name}").performClick()
        // Preparation is posted to the paused looper, so right after the click the sound is still
        // buffering.
        assertTrue(UploadedAmbientPlayer.isBuffering(s.id))
        idle(Duration.ofMillis(100)) // prepared
        assertTrue(UploadedAmbientPlayer.isPlaying(s.id) && !UploadedAmbientPlayer.isBuffering(s.id))
        rule.onNodeWithText("播放中").assertExists()
        // A tap at the slider's left edge sets that sound's volume to 0; volumes is keyed by sound
        // id.
        rule.onNodeWithContentDescription("${s.name}音量").performTouchInput { click(centerLeft) }
        assertEquals(0f, UploadedAmbientPlayer.volumes[s.id])
        rule.onNodeWithContentDescription("暂停 ${s.name}").performClick()
        assertTrue(UploadedAmbientPlayer.isPaused(s.id)); rule.onNodeWithText("已暂停").assertExists()
        // paused while still buffering: it stays silent once prepared, and plays when resumed
        // as on a device, a call in the wrong state throws and changes nothing
        val players = mutableListOf<MediaPlayer>()
        // From here on every new MediaPlayer is collected, so players.single() below also checks
        // how many were created.
        ShadowMediaPlayer.setCreateListener { mp, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT; players += mp }
        val s2 = RadioState.sounds[1]; ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 50) } // buffers for 50 ms
        rule.onNodeWithContentDescription("播放 ${s2.name}").performClick()
        // The pause lands inside the 50 ms before preparation ends, so the player must keep the
        // pause and not start once prepared.
        rule.onNodeWithContentDescription("暂停 ${s2.name}").performClick()
        idle(Duration.ofMillis(100))
        assertTrue(UploadedAmbientPlayer.isPaused(s2.id)); assertFalse(players.single().isPlaying)
        rule.onNodeWithContentDescription("播放 ${s2.name}").performClick()
        // single() again: resuming reused the same MediaPlayer rather than creating a second one.
        assertTrue(players.single().isPlaying)
    }

    @Test fun sleepTimerStopsPlaybackAtZeroAndOffClearsIt() {
        radio()
        rule.onNodeWithContentDescription("雨").performTouchInput { click(center) }
        rule.onNodeWithText("30 分钟").performClick()
        // Choosing 30 minutes and then off cancels the timer, so after 31 idle minutes the engine
        // still plays.
        rule.onNodeWithText("关").performClick()
        idle(Duration.ofMinutes(31))
        assertTrue(engine.playing)
        rule.onNodeWithText("15 分钟").performClick()
        // The countdown is shown as mm:ss of the chosen minutes, 15 minutes being 15:00.
        rule.onNodeWithText("15:00 后停止播放").assertExists()
        // 15 × 60 = 900 one-second steps advance the clock to the moment the timer reaches zero.
        repeat(15 * 60) { idle(Duration.ofSeconds(1)) }
        // At zero the timer stops playback and resets timerMinutes to 0, and the countdown text
        // disappears.
        assertFalse(engine.playing); assertEquals(0, RadioState.timerMinutes)
        rule.onNodeWithText("后停止播放", substring = true).assertDoesNotExist()
    }

    @Test fun storyPlaysPausesResumesGoesOnToTheNextAndStops() {
        radio()
        // The destructuring below needs at least three stories loaded.
        until { RadioState.stories.size >= 3 }
        val (first, second, third) = RadioState.stories
        // The interaction re-resolves its matcher at each action, so the same play button is found
        // again each time it reappears after a pause or a stop.
        val play = rule.onNodeWithContentDescription("播放 ${first.title}")
        play.performClick()
        assertEquals(first.id, StoryPlayer.currentId)
        rule.onNodeWithContentDescription("暂停 ${first.title}").performClick(); assertTrue(StoryPlayer.paused)
        play.performClick(); assertFalse(StoryPlayer.paused)
        // Stopping clears the current story rather than pausing it.
        rule.onNodeWithContentDescription("停止").performClick()
        assertNull(StoryPlayer.currentId)
        play.performClick()
        idle(Duration.ofSeconds(2)) // the recording ends; the next stories are read aloud (the TTS stand-in finishes at once)
        // After the first story's recording, the following stories are spoken in list order;
        // takeLast(2) compares only the last two utterances.
        assertEquals(listOf(second.body, third.body), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.takeLast(2))
        // After the last story the player clears the current story by itself.
        assertNull(StoryPlayer.currentId)
    }

    @Test fun checkInOnTheSeventhDayGivesTheReward() {
        val u = TestBackend.register("13900000010"); AppState.user = u
        // Seeds the six days before today in the backend's store, so today's check-in makes seven
        // in a row.
        Db.users.getValue(u.id.toInt()).checkins += (1..6L).map { today().minusDays(it) }
        radio()
        until { RadioState.checkinDates.size == 6 } // the server's check-in days are shown before the tap
        // More than one node may carry this text; the one with a click action is the button.
        rule.onNode(hasText("晚安打卡") and hasClickAction()).performClick()
        until { AppState.toast == "连续 7 天，赠送 3 天会员 🎉" }
        assertEquals(7, RadioState.checkinStreak)
        rule.onNodeWithText("今日已打卡").assertExists()
    }

    @Test fun localStreakGoesOnFromYesterdayOnlyAndOncePerDay() {
        // 86400000 ms is 24 hours; the date is formatted in the default time zone as yyyy-MM-dd.
        val yesterday = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(System.currentTimeMillis() - 86400000L)
        // Records yesterday as the last check-in date in the jy_radio preferences, the date
        // checkIn continues the streak from.
        ctx.getSharedPreferences("jy_radio", Context.MODE_PRIVATE).edit().putString("jy_checkin_date", yesterday).apply()
        // Because the last check-in was yesterday, the streak of 4 becomes 5.
        RadioState.checkinStreak = 4
        runBlocking { RadioState.checkIn() }
        assertEquals("打卡成功，已连续 5 天", AppState.toast)
        AppState.toast = null
        // A second check-in on the same day is ignored: no toast and the streak stays at 5.
        runBlocking { RadioState.checkIn() }
        assertNull(AppState.toast); assertEquals(5, RadioState.checkinStreak)
        // Clearing both the flag and the stored date leaves no previous check-in, so the streak
        // restarts at 1.
        RadioState.checkedToday = false; ctx.getSharedPreferences("jy_radio", Context.MODE_PRIVATE).edit().clear().apply()
        runBlocking { RadioState.checkIn() }
        assertEquals("打卡成功，已连续 1 天", AppState.toast)
    }

    @Test fun reminderSwitchSchedulesTheNightlyAlarmWhoseReceiverNotifies() {
        radio()
        // onNode throws if more than one node matches, so this also checks the tab has a single
        // toggle.
        rule.onNode(isToggleable()).performClick()
        assertTrue(CheckinAlarm.enabled(ctx))
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        // single() asserts the switch scheduled exactly one alarm.
        val a = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, a.intervalMs)
        // The first trigger falls at 21:30 local time.
        Calendar.getInstance().apply { timeInMillis = a.triggerAtMs }.let { assertEquals(listOf(21, 30), listOf(it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE])) }
        // Sends the alarm's PendingIntent directly and idles the looper so the broadcast reaches
        // its receiver, which posts the notification.
        a.operation!!.send(); shadowOf(Looper.getMainLooper()).idle()
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(2130)
        assertEquals("近屿 · 晚安打卡", n.extras.getString(Notification.EXTRA_TITLE))
        // Toggling off cancels the alarm and clears the enabled flag.
        rule.onNode(isToggleable()).performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty()); assertFalse(CheckinAlarm.enabled(ctx))
    }

    @Test fun roomStatusAndWeatherFromTheLastLocation() {
        // Sets a network-provider location at 31.2, 121.5 before the tab opens.
        shadowOf(ctx.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 31.2; longitude = 121.5 })
        radio()
        // without an earlier grant the tab asks for the location once, and reloads when it is granted
        until { shadowOf(rule.activity).lastRequestedPermission != null }
        val ask = shadowOf(rule.activity).lastRequestedPermission
        // Only coarse location is requested.
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), ask.requestedPermissions.toList())
        // The grant goes into the shadow first so the app's permission check passes when the
        // result callback runs.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The result is delivered on the UI thread once compose is idle, as the system would
        // deliver it.
        rule.runOnIdle { rule.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        until { RadioState.weather != null }
        val w = RadioState.weather!!
        // The latitude is stored as the string "31.2".
        assertEquals("31.2", Place.lat); assertTrue(w.hourly.isNotEmpty())
        rule.onNodeWithText("今夜无眠 · ", substring = true).assertExists()
        assertTrue(shown(w.temperature) && shown(w.condition))
    }

    @Test fun channelListShowsLiveChannelsAndOpensOne() {
        var opened: List<String>? = null
        // The open callback receives id, uid and name as strings; they are captured to compare
        // with the backend's record.
        screen { ChannelListScreen({ id, uid, name -> opened = listOf(id, uid, name) }, {}) }
        // The list loads from the backend after the screen opens.
        until { shown("失眠互助频道") }
        rule.onNodeWithText("深夜读书会").assertExists()
        rule.onNodeWithText("失眠互助频道").performClick()
        // Db.channels is the backend's own store, read directly for the expected id and owner uid.
        val ch = Db.channels.values.first { it.name == "失眠互助频道" }
        assertEquals(listOf(ch.id.toString(), ch.uid.toString(), ch.name), opened)
    }

    @Test fun createChannelAsksForANameThenListsIt() {
        login("13800000002")
        screen { ChannelListScreen({ _, _, _ -> }, {}) }
        // Opens the create form.
        rule.onNodeWithContentDescription("创建").performClick()
        // The title and the confirm button can share this text; among clickable matches the last
        // one is taken as the confirm button.
        val create = rule.onAllNodes(hasText("创建频道") and hasClickAction()).onLast()
        // With an empty name the form only toasts and creates nothing.
        create.performClick()
        assertEquals("请输入频道名", AppState.toast)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("晨光休息室")
        create.performClick()
        until { AppState.toast == "创建成功" }
        until { shown("晨光休息室") }
        // The new channel's owner is the signed-in user's uid.
        assertEquals(Session.uid, Db.channels.values.single { it.name == "晨光休息室" }.uid.toString())
    }

    @Test fun channelChatSendsTextsAndVoiceAndHidesBlockedSenders() {
        login("13800000003")
        val ch = Db.channels.values.first { it.name == "失眠互助频道" }
        // A 64-byte file of ones is uploaded as a 3-second voice message before the chat opens, so
        // it is already in the history.
        val f = File(ctx.cacheDir, "voice-1.m4a").apply { writeBytes(ByteArray(64) { 1 }) }
        assertTrue(runBlocking { Chat.sendVoice(ch.id.toString(), f, 3) }.isSuccess)
        // Blocking uid 2 before the screen opens hides that sender's messages; one seeded message
        // is expected to be absent while another shows.
        Blocklist.add("2")
        screen { ChannelChatScreen(ch.id.toString(), ch.uid.toString(), ch.name, {}) }
        until { shown("在的，一起听雨") }
        rule.onNodeWithText("有人吗").assertDoesNotExist()
        // This user does not own the channel, so the dissolve button is absent.
        rule.onNodeWithText("解散").assertDoesNotExist()
        for (t in listOf("晚安", "明天见")) {
            rule.onNode(hasSetTextAction()).performTextInput(t)
            rule.onNodeWithContentDescription("发送").performClick()
            // Each text is waited for before the next is typed, so the two sends cannot overlap.
            until { shown(t) }
        }
        // Tapping the 3-second voice bubble starts playback, which shows a stop control.
        rule.onNodeWithText("3″").performClick()
        rule.onNodeWithContentDescription("停止").assertExists()
    }

    @Test fun ownerDissolvesChannelAndItLeavesTheList() {
        login("13800000004")
        // Creates the channel through createChannelId with fresh state holders and keeps its
        // returned id.
        val id = runBlocking { createChannelId(ctx, "要解散的频道", mutableStateOf(null), mutableStateOf("")) }
        screen {
            // gone is flipped by the dissolve callback, swapping in the list as navigating back
            // would.
            var gone by androidx.compose.runtime.remember { mutableStateOf(false) }
            if (gone) ChannelListScreen({ _, _, _ -> }, {}) else ChannelChatScreen(id, Session.uid, "要解散的频道", {}, { gone = true })
        }
        rule.onNodeWithText("解散").performClick()
        // Another channel showing means the list has loaded after the dissolve.
        until { shown("深夜读书会") }
        assertEquals("频道已解散", AppState.toast)
        // The dissolved id is kept in Session's hidden channels and filtered out of the list.
        assertTrue(id in Session.hiddenChannels()); rule.onNodeWithText("要解散的频道").assertDoesNotExist()
    }
}
