/*
 * Runs publish tasks off the main thread and shows their live state as a stack of banner rows.
 * submit adds a Job to the shared jobs list and starts its work on the IO dispatcher. The work
 * reports through a Reporter, which posts every update to the main looper, so a Job's Compose
 * state is written only on the main thread. When the work ends, the coroutine resumes on Main and
 * either marks the job finished, bumps version and drops the row two seconds later, or stores an
 * error that keeps the row until retry or remove. PublishBanner draws one row per job, and
 * ReloadOnPublished watches version to refresh lists.
 */
package com.nortetix.sleep

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * 全局发布中心：提交的任务在后台协程中执行，进度与阶段以 Compose 状态对外暴露。
 *
 *   - 成功：显示"发布成功"（或任务返回的提示），2 秒后移除任务；
 *   - 失败：记录错误信息（默认"网络不稳定，发布失败"），可调用 retry 重新发布。
 */
object PublishCenter {

    class Job(
        val title: String,
        val cover: Any?,
        val work: (Reporter) -> String,
    ) {
        /**
         * Used as the Compose key for this job's banner row, so the row keeps its identity while
         * other jobs are added or removed.
         */
        val id = System.nanoTime()
        // 以下状态由主线程写入；Compose 通过快照状态自动感知
        var progress by mutableFloatStateOf(0f)
        var stage by mutableStateOf("准备中…")
        var error: String? by mutableStateOf(null)
        var finished by mutableStateOf(false)
    }

    // 进度回调在 IO 线程触发，切回主线程更新 Compose 状态，
    // 避免跨线程写入快照状态
    class Reporter internal constructor(private val job: Job) {
        fun update(p: Float, stage: String? = null) {
            main.post {
                // Progress only moves forward and is clamped to 0..1: at 0.6, update(0.4) leaves
                // 0.6 and update(1.5) gives 1.
                job.progress = maxOf(job.progress, p.coerceIn(0f, 1f))
                if (stage != null) job.stage = stage
            }
        }
        // 把子进度 0..1 映射到总进度区间 a..b
        fun span(a: Float, b: Float, stage: String): (Float) -> Unit {
            update(a, stage)
            // The first call shows the stage at the start of the range; later calls map the
            // sub-fraction, e.g. span(0.2, 0.8) with f = 0.5 gives 0.2 + 0.6 × 0.5 = 0.5.
            return { f -> update(a + (b - a) * f.coerceIn(0f, 1f)) }
        }
        // 只换阶段文字，进度不动
        fun step(stage: String) = update(0f, stage)
        /**
         * The arguments are the other way round from update: stage comes first here.
         */
        fun progress(stage: String, fraction: Float) = update(fraction, stage)
    }

    /**
     * Snapshot list read by PublishBanner, so adding or removing a job recomposes the banner.
     */
    val jobs = mutableStateListOf<Job>()
    // 成功计数：每有任务发布成功即自增
    var version by mutableIntStateOf(0)

    // 主线程 Handler 用来把进度回调切回 UI 快照线程
    private val main = Handler(Looper.getMainLooper())
    // Dispatchers.Main 让协程在主线程 resume，和 Compose 快照同线程
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The job is listed before its work starts, so its row can show the first stage text.
     */
    fun submit(title: String, cover: Any?, work: (Reporter) -> String) {
        val job = Job(title, cover, work)
        jobs.add(job)
        run(job)
    }

    /**
     * The reset is needed because update keeps the larger value; without it, old progress would
     * hold the bar at its failed level. Clearing error brings the progress bar back in BannerRow.
     */
    fun retry(job: Job) {
        job.error = null
        job.progress = 0f
        job.stage = "准备中…"
        run(job)
    }

    fun remove(job: Job) { jobs.remove(job) }

    /**
     * runCatching on the IO dispatcher catches any exception from the work, so a failing job sets
     * error instead of cancelling the scope.
     */
    private fun run(job: Job) {
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { job.work(Reporter(job)) }
            }
            r.onSuccess {
                job.progress = 1f
                job.finished = true
                // A blank result becomes null and falls back to the default text; for example, ""
                // shows "发布成功".
                job.stage = it.ifBlank { null } ?: "发布成功"
                // ReloadOnPublished reacts to this increment.
                version++
                delay(2000)
                // If the user already closed the row, this remove finds nothing.
                jobs.remove(job)
            }.onFailure {
                // The row stays listed with its retry and close actions; a null or blank message
                // uses the default text.
                job.error = it.message?.takeIf { m -> m.isNotBlank() } ?: "网络不稳定，发布失败"
            }
        }
    }
}

/** 有任务发布成功（version 自增）时重载列表；进入页面时不重载。 */
@Composable
internal fun ReloadOnPublished(reload: suspend () -> Unit) {
    // Reading version here subscribes this composable to it.
    val published = PublishCenter.version
    // Seeded with the version at first composition, so entering the page does not reload: entering
    // at 3 keeps seen at 3, and a later 4 triggers reload.
    val seen = remember { mutableIntStateOf(published) }
    LaunchedEffect(published) {
        if (published != seen.intValue) { seen.intValue = published; reload() }
    }
}

/**
 * Stacks one row per job below the status-bar inset held in LocalStatusTop.
 */
@Composable
fun PublishBanner() {
    val top = LocalStatusTop.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = top + 6.dp)
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        PublishCenter.jobs.forEach { pub ->
            key(pub.id) {
                BannerRow(pub)
            }
        }
    }
}

@Composable
private fun BannerRow(pub: PublishCenter.Job) {
    // Read once into a local so every branch below sees the same error value.
    val errorText = pub.error
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF2C2C2E).copy(alpha = 0.96f))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Jy.cardSoft),
            contentAlignment = Alignment.Center
        ) {
            if (pub.cover != null) {
                AsyncImage(
                    model = pub.cover,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    contentScale = ContentScale.Crop
                )
            }
            // A finished job shows the check icon even if an error is set.
            if (pub.finished) {
                Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color(0xFF30D158))
            } else if (errorText != null) {
                Icon(Icons.Filled.ErrorOutline, contentDescription = null, modifier = Modifier.size(22.dp), tint = iosRed)
            }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                text = pub.error ?: pub.stage,
                color = if (errorText != null) iosRed else Color.White,
                fontSize = Fs.subheadline,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // There are three states: running shows a progress bar, finished shows the title, and
            // error shows only the message.
            if (errorText == null && !pub.finished) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(pub.progress.coerceIn(0.02f, 1f))
                            .height(3.dp)
                            .clip(CircleShape)
                            .background(Jy.primarySoft),
                    )
                }
            } else if (errorText == null) {
                Text(pub.title.ifBlank { "已发布" }, color = Jy.text2, fontSize = Fs.caption2, maxLines = 1)
            }
        }
        if (errorText == null && !pub.finished) {
            // The value is truncated, not rounded, so 0.999 shows 99%.
            Text("${(pub.progress * 100).toInt()}%", color = Jy.text2, fontSize = Fs.caption)
        }
        // Retry and close appear only on error; finished rows leave on their own after the delay.
        if (errorText != null) {
            Text(
                "重试",
                color = Color.White,
                fontSize = Fs.caption,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Jy.primary)
                    .clickable { PublishCenter.retry(pub) }
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
            Icon(
                Icons.Filled.Close,
                contentDescription = "关闭",
                tint = Jy.faint,
                modifier = Modifier
                    .size(20.dp)
                    .clickable { PublishCenter.remove(pub) },
            )
        }
    }
}
