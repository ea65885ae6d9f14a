package com.nortetix.sleep

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
                // maxOf keeps progress from ever moving backwards, and the input is clamped to
                // 0..1 first.
                job.progress = maxOf(job.progress, p.coerceIn(0f, 1f))
                if (stage != null) job.stage = stage
            }
        }
        // 把子进度 0..1 映射到总进度区间 a..b
        fun span(a: Float, b: Float, stage: String): (Float) -> Unit {
            update(a, stage)
            // Maps sub-progress into a..b. For example, a=0.2, b=0.6 and f=0.5 report 0.4.
            return { f -> update(a + (b - a) * f.coerceIn(0f, 1f)) }
        }
    }

    val jobs = mutableStateListOf<Job>()
    // 成功计数：每有任务发布成功即自增
    var version by mutableIntStateOf(0)

    // 主线程 Handler 用来把进度回调切回 UI 快照线程
    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    // Dispatchers.Main 让协程在主线程 resume，和 Compose 快照同线程
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun submit(title: String, cover: Any?, work: (Reporter) -> String) {
        val job = Job(title, cover, work)
        jobs.add(job)
        run(job)
    }

    /**
     * Retry reuses the same Job, so its id and place in jobs stay unchanged.
     */
    fun retry(job: Job) {
        job.error = null
        job.progress = 0f
        job.stage = "准备中…"
        run(job)
    }

    fun remove(job: Job) { jobs.remove(job) }

    private fun run(job: Job) {
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                // runCatching turns any exception from work into a failure result, so it lands in
                // error.
                runCatching { job.work(Reporter(job)) }
            }
            r.onSuccess {
                job.progress = 1f
                job.finished = true
                // A blank result string falls back to the default success text.
                job.stage = it.ifBlank { null } ?: "发布成功"
                version++
                kotlinx.coroutines.delay(2000)
                jobs.remove(job)
            }.onFailure {
                job.error = it.message?.takeIf { m -> m.isNotBlank() } ?: "网络不稳定，发布失败"
            }
        }
    }
}
