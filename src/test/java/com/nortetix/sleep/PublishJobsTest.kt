/*
 * Drives the publish flow end to end: PublishBanner above PublishScreen, optionally with the
 * community feed below, on a screen tall enough that nothing scrolls. Media picks are answered by
 * a fake ActivityResultRegistry that returns the URIs in picks. Each URI is registered with
 * Robolectric's content resolver, and videos also get a duration through
 * ShadowMediaMetadataRetriever. Publishing adds a job to PublishCenter, which reports progress
 * through the main looper. until idles that looper on each poll, and finished waits for every job
 * to end before checking that the last one succeeded. Results are then read back through the
 * backend's feed, video and series APIs.
 */
package com.nortetix.sleep

import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Jobs 25-28: the publish screen with its banner on the backend stand-in; picked media served by the content resolver. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "h2000dp")   // tall enough that no step scrolls: a scroll waits on the standard dispatcher
class PublishJobsTest {
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private val ctx get() = rule.activity
    /**
     * URIs the fake album returns on its next launch. Tests set them before tapping a pick button.
     */
    private var picks: List<Uri> = emptyList()
    /**
     * Counter that gives each registered medium a distinct URI.
     */
    private var n = 0

    /** The system's answers: the album returns picks, the camera permission is refused. */
    private val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            @Suppress("UNCHECKED_CAST")
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // A multi-pick gets the whole list, and a single pick gets the first entry, or
                // null when picks is empty. Any other contract, such as the camera permission
                // request, gets false as a denied result.
                val out: Any? = when (contract) {
                    is ActivityResultContracts.PickMultipleVisualMedia -> picks
                    is ActivityResultContracts.PickVisualMedia -> picks.firstOrNull()
                    else -> false // 相机权限被拒
                }
                dispatchResult(code, out as O)
            }
        }
    }

    /**
     * Logs in on the backend and empties the shared job list. Otherwise jobs from an earlier test
     * would reach finished() and the emptiness checks.
     */
    @Before fun setUp() { TestBackend.login(); PublishCenter.jobs.clear() }

    /** A picked file as the media provider serves it (Robolectric's content resolver). */
    private fun media(bytes: ByteArray) = Uri.parse("content://media.test/${n++}").also {
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() }
    }
    /**
     * An 8×6 PNG encoded in memory, so the app decodes a real image.
     */
    private fun image() = media(ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())
    /**
     * The video bytes are arbitrary, and only the duration matters. It is registered in
     * milliseconds: video(90) records "90000".
     */
    private fun video(seconds: Int) = media(ByteArray(4096) { it.toByte() }).also {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, it), METADATA_KEY_DURATION, "${seconds * 1000}")
    }

    /** With feed, the community feed shows below the publish screen, as it stays open under the publish sheet. */
    private fun show(mode: Int, feed: Boolean = false) = rule.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
            Column {
                // PublishScreen and the feed each take weight 1f, so they split the height left
                // below the banner. The feed's test tag lets onFeed limit its lookups to that
                // pane.
                PublishBanner(); Box(Modifier.weight(1f)) { PublishScreen(initialMode = mode) {} }
                if (feed) Box(Modifier.weight(1f).testTag("feed")) { CommunityScreen({}, {}, {}, {}, {}, { _, _ -> }) { _, _ -> } }
            }
        }
    }
    /** A text on the feed page on screen (the pager keeps the pages beside it composed off screen). */
    private fun onFeed(t: String) = rule.onAllNodes(hasText(t) and hasAnyAncestor(hasTestTag("feed"))).let { c ->
        c.fetchSemanticsNodes().indices.any { c[it].isDisplayed() }
    }
    /** PublishCenter answers through the main looper, which waitUntil itself does not run. */
    private fun until(ms: Long, cond: () -> Boolean) = rule.waitUntil(ms) { ShadowLooper.idleMainLooper(); cond() }
    /**
     * Restricted to clickable nodes, so another node with the same text is not picked.
     */
    private fun publish() = rule.onNode(hasText("发布") and hasClickAction()).performClick()
    /**
     * Text fields by index in semantics order. Which field an index hits depends on the mode and
     * on what is shown: after an existing series is chosen, field(1) takes the episode number.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun finished(): PublishCenter.Job {
        // Waits until each job has either finished or failed, then requires the newest job to have
        // no error and to have reached stage 发布成功.
        until(15_000) { PublishCenter.jobs.all { it.finished || it.error != null } }
        return PublishCenter.jobs.last().also { assertEquals(null, it.error); assertEquals("发布成功", it.stage) }
    }
    /**
     * First page of the newest feed, read straight from the API and mapped to Post.
     */
    private fun newest() = Api.get(Feed.Newest.api, mapOf("p" to "1")).jsonList().map(Post::from)
    /**
     * The re-pick button appears once a video is loaded, so its presence marks the pick as done.
     */
    private fun waitVideo() = until(5_000) { runCatching { rule.onNodeWithText("重新选择").assertExists() }.isSuccess }

    @Test fun job25_postWithTwoImagesPresetAndCustomTopic() {
        // The preset topic is the first label the server returns. The newest existing title is
        // read before publishing, to confirm the feed shows it before the new post exists.
        val preset = runBlocking { loadLabels() }.getOrThrow().first().second
        val newest = newest().first { it.title.isNotBlank() }.title
        show(0, feed = true)
        click("最新")
        until(10_000) { onFeed(newest) }
        field(0).performTextInput("今晚听雨入睡")
        // The fake registry refuses the camera permission, so the tap only produces a toast and
        // adds no picture.
        click("拍照")
        assertEquals("请允许使用相机", AppState.toast)
        picks = listOf(image(), image())
        click("相册")
        until(5_000) { runCatching { rule.onNodeWithText(preset).assertExists() }.isSuccess }
        click(preset)
        field(1).performTextInput("雨夜打卡")
        publish()
        finished()
        val post = newest().first()
        assertEquals("今晚听雨入睡", post.title)
        // Two picks give two thumbnails, and the custom topic typed after the preset was chosen
        // becomes the post's label.
        assertEquals(2, post.thumbs.size)
        assertEquals("雨夜打卡", post.label)
        // 最新 has reloaded, no pull, and shows the new post on top
        until(10_000) { onFeed("今晚听雨入睡") }
    }

    /**
     * A 90-second video breaks the one-minute limit and is refused with no job queued. A 30-second
     * video is then published, and must appear both as a clip without a series and as the newest
     * feed post with the same href.
     */
    @Test fun job26_videoToRecommend_overOneMinuteRefused() {
        show(1)
        picks = listOf(video(90))
        click("从相册选择"); waitVideo()
        publish()
        assertEquals("视频最长不能超过 1 分钟", AppState.toast)
        assertTrue(PublishCenter.jobs.isEmpty())
        picks = listOf(video(30))
        click("重新选择")
        // Lets the re-pick settle before typing, so the new video is the one published.
        rule.waitForIdle()
        field(0).performTextInput("雨声十分钟")
        publish()
        finished()
        val clip = Api.get("Video.getVideoList", mapOf("type" to "0", "p" to "1")).jsonList().map(SleepClip::from)
            .first { it.title == "雨声十分钟" }
        assertTrue(!clip.hasSeries && clip.href.isNotBlank())
        assertEquals(clip.href, newest().first().href)
    }

    /**
     * Mode 2 needs a series title: with only the episode typed, publish stays disabled. 16 minutes
     * (960 s) exceeds the 15-minute series limit, while 14 minutes (840 s) passes.
     */
    @Test fun job27_seriesEpisode_newThenExisting() {
        show(2)
        picks = listOf(video(16 * 60))
        click("从相册选择"); waitVideo()
        field(2).performTextInput("1")
        rule.onNode(hasText("发布") and hasClickAction()).assertIsNotEnabled() // 无合集标题
        field(1).performTextInput("星港值班室")
        publish()
        assertEquals("合集视频最长不能超过 15 分钟", AppState.toast)
        picks = listOf(video(14 * 60))
        click("重新选择"); rule.waitForIdle()
        publish()
        finished()
        // Advances the main looper by 3 seconds, so delayed work posted after the job finished
        // runs before the form is reused.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        field(1).performTextClearance()
        click("合集")
        until(5_000) { runCatching { rule.onNodeWithText("星港值班室").assertExists() }.isSuccess }
        click("星港值班室")
        field(1).performTextClearance()
        field(1).performTextInput("2")
        publish()
        finished()
        // The account ends up with one series holding two episodes, so the second publish joined
        // the existing series rather than creating a new one.
        val mine = Api.get("Video.getMySeriesList", mapOf("uid" to Session.uid, "p" to "1")).jsonList()
        assertEquals(listOf("星港值班室" to "2"), mine.map { str(it, "title") to str(it, "episodes") })
        // Calls publishVideo directly with empty and blank arguments. It must throw ApiException
        // with the missing-series message, and error() makes a silent success fail the test.
        try { publishVideo(2, "", "/v.mp4", "", "0", " ", "3"); error("no check") } catch (e: ApiException) {
            assertEquals("请填写合集标题或选择已有合集", e.message)
        }
    }

    /**
     * An invalid token makes the upload fail, and the banner shows the expired-login message.
     * Restoring the token and tapping 重试 retries the same job to success. A second failure is then
     * dismissed with 关闭, which must remove the failed job from PublishCenter.jobs.
     */
    @Test fun job28_failedUploadRetryThenDismiss() {
        show(0)
        val token = Session.token
        Session.token = "expired"
        picks = listOf(image())
        click("相册")
        publish()
        until(15_000) { PublishCenter.jobs.firstOrNull()?.error != null }
        rule.onNodeWithText("登录状态已失效，请重新登录").assertExists()
        Session.token = token
        click("重试")
        finished()
        rule.waitForIdle()
        Session.token = "expired"
        field(0).performTextInput("再来一次")
        publish()
        until(15_000) { PublishCenter.jobs.any { it.error != null } }
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.waitForIdle()
        assertTrue(PublishCenter.jobs.none { it.error != null })
        // Puts back the token saved before the failures were forced.
        Session.token = token
    }
}
