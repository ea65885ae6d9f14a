/*
 * Renders the sleep-radio tab as one scrolling column of cards. The cards read RadioState,
 * StoryPlayer and UploadedAmbientPlayer and send taps straight back to them. A one-time effect
 * hands the engine to RadioState, installs the story auto-advance callback, asks for location and
 * starts the loads. The weather, white-noise and story cards stay hidden until their data arrives.
 * The only local copies are the mixer slider values, the reminder switch and the tracked story,
 * and the callbacks and effects below keep each in step with its source. Private helpers draw the
 * card frame, figures, round play button and thin slider.
 */
package com.nortetix.sleep

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/** 定时关闭可选的分钟数，0 = 关 */
private val timerChoices = listOf(0, 15, 30, 60, 90)

/** 助眠电台 Tab：环境音混音、白噪音、定时关闭、睡前故事、晚安打卡与提醒、天气、唠嗑频道入口。 */
@Composable
fun RadioScreen(engine: AmbientEngine, openChannels: () -> Unit) {
    val context = LocalContext.current
    // Tied to this composition, so check-ins and extra loads started from taps or callbacks are
    // cancelled when the tab leaves composition.
    val scope = rememberCoroutineScope()
    // 混音滑块的显示值；真正的音量在 engine 里。
    val levels = remember { mutableStateListOf(*Array(engine.names.size) { engine.volume(it) }) }
    // 正在播放 / 暂停中的故事，续播与播完接下一个都要用到；回到本页时接上仍在播的那个。
    var story by remember { mutableStateOf(RadioState.stories.firstOrNull { it.id == StoryPlayer.currentId }) }
    // Read from CheckinAlarm only once. After that, each toggle of the switch writes both this
    // value and the alarm, which keeps them in step.
    var reminder by remember { mutableStateOf(CheckinAlarm.enabled(context)) }
    // The result callback is empty, so the switch stays on and the alarm stays set whatever the
    // user answers.
    val notifyPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // The callback given here reloads the extras in the screen scope whenever the location flow
    // calls it. This is in addition to the load started by the first-run effect.
    val askLocation = rememberLocationAsk { scope.launch { RadioState.loadExtras() } }

    // Runs each time the tab enters composition. The auto-advance callback finds the finished
    // story by id and plays the one after it. With stories [a, b, c] and story = b, indexOfFirst
    // gives 1 and c plays. If story is null or no longer in the list, indexOfFirst gives -1, so
    // index 0 is used and the first story plays. After c, getOrNull(3) is null, story becomes null
    // and nothing more plays.
    LaunchedEffect(Unit) {
        // Set before ensureLoaded and every load, so any of them that reads RadioState.engine sees
        // this instance.
        RadioState.engine = engine
        RadioState.ensureLoaded()
        // 播完一个故事自动接下一个，最后一个播完就停。
        StoryPlayer.onFinish = {
            val list = RadioState.stories
            val next = list.getOrNull(list.indexOfFirst { it.id == story?.id } + 1)
            story = next
            if (next != null) StoryPlayer.play(next)
        }
        askLocation()
        // The three loads are child coroutines and run side by side. loadCheckinFromServer is
        // called on the effect itself without waiting for them.
        launch { RadioState.loadExtras() }
        launch { RadioState.loadSounds() }
        launch { RadioState.loadStories() }
        RadioState.loadCheckinFromServer()
    }
    // 定时结束时 engine 已全部归零，滑块跟着回到 0。
    LaunchedEffect(RadioState.timerMinutes) {
        for (i in levels.indices) levels[i] = engine.volume(i)
    }

    // The status-bar padding sits before verticalScroll, so the viewport starts below it. The
    // later padding is inside the scrolled content, and its bottom adds LocalTabInset so the last
    // card can scroll clear of the tab bar.
    Column(
        Modifier.fillMaxSize().padding(top = LocalStatusTop.current).verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 16.dp + LocalTabInset.current),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column {
            Text("助眠电台", color = Jy.text, fontSize = Fs.title2, fontWeight = FontWeight.Bold)
            // Blank parts are dropped before joining. With an empty room name and awake = 3, only
            // the count shows; with a room name, both appear joined by a middle dot. The count
            // part is never blank because it carries fixed text.
            Text(
                listOf(RadioState.roomName, "${RadioState.awake} 人睡不着").filter { it.isNotBlank() }.joinToString(" · "),
                color = Jy.text2, fontSize = Fs.footnote,
            )
        }

        RadioState.weather?.let { w ->
            RadioCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(w.temperature, color = Jy.text, fontSize = Fs.title, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(w.condition, color = Jy.text, fontSize = Fs.subheadline)
                        // Humidity gets its prefix only when it is non-blank, and blank parts are
                        // dropped. A blank wind with humidity 80% gives just the prefixed
                        // humidity; both blank give an empty line.
                        Text(listOf(w.wind, w.humidity.let { if (it.isBlank()) it else "湿度 $it" }).filter { it.isNotBlank() }
                            .joinToString(" · "), color = Jy.text2, fontSize = Fs.caption)
                    }
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    w.hourly.forEach { h ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(h.label, color = Jy.text3, fontSize = Fs.caption2)
                            Text(weatherName(h.code), color = Jy.text2, fontSize = Fs.caption2)
                            Text(h.temp, color = Jy.text, fontSize = Fs.footnote)
                        }
                    }
                }
            }
        }

        RadioCard("晚安打卡") {
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                Figure("${RadioState.checkinStreak}", "连续天数")
                Figure("${RadioState.weekCount}", "本周打卡")
                Figure("${RadioState.sleepScore}", "睡眠评分")
            }
            // Disabled once checkedToday is true. The check-in runs in the screen scope, so it is
            // cancelled if the tab leaves mid-request.
            PrimaryButton(
                text = if (RadioState.checkedToday) "今日已打卡" else "晚安打卡",
                enabled = !RadioState.checkedToday,
                onClick = { scope.launch { RadioState.checkIn() } },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("每晚 21:30 提醒打卡", Modifier.weight(1f), color = Jy.text2, fontSize = Fs.subheadline)
                Switch(
                    checked = reminder,
                    onCheckedChange = { on ->
                        if (on && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
                                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            // The permission is requested only on API 33 and up, only when turning
                            // on, and only if it is not yet granted. CheckinAlarm.set and the
                            // switch state then update at once, without waiting for the answer.
                            notifyPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        CheckinAlarm.set(context, on)
                        reminder = on
                    },
                    colors = SwitchDefaults.colors(checkedTrackColor = Jy.primary),
                )
            }
        }

        RadioCard("定时关闭") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is highlighted when its value equals timerMinutes, so exactly one chip is
                // on while timerMinutes holds a listed value. Tapping the selected chip calls
                // setTimer again with the same minutes.
                timerChoices.forEach { m ->
                    val on = RadioState.timerMinutes == m
                    Text(
                        if (m == 0) "关" else "$m 分钟",
                        Modifier.clip(CircleShape).background(if (on) Jy.primary else Jy.cardSoft)
                            .clickable { RadioState.setTimer(m) }.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (on) Color.White else Jy.text2, fontSize = Fs.footnote,
                    )
                }
            }
            if (RadioState.remainingText.isNotBlank()) {
                Text("${RadioState.remainingText} 后停止播放", color = Jy.accent, fontSize = Fs.footnote)
            }
        }

        RadioCard("环境音混音") {
            engine.names.forEachIndexed { i, name ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, Modifier.width(56.dp), color = Jy.text, fontSize = Fs.subheadline)
                    // The slider shows the value read back from the engine rather than v, so
                    // whatever engine.set stores is what appears.
                    IosSlider(levels[i], name, Modifier.weight(1f)) { v -> engine.set(i, v); levels[i] = engine.volume(i) }
                }
            }
        }

        if (RadioState.sounds.isNotEmpty()) RadioCard("白噪音") {
            RadioState.sounds.forEach { s ->
                val on = UploadedAmbientPlayer.isPlaying(s.id) && !UploadedAmbientPlayer.isPaused(s.id)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RemoteImage(s.icon, Modifier.size(40.dp), 10.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(s.name, color = Jy.text, fontSize = Fs.subheadline)
                        // Checked in this order, so buffering wins over paused and paused wins
                        // over playing. A sound that reports both paused and playing shows as
                        // paused.
                        val state = when {
                            UploadedAmbientPlayer.isBuffering(s.id) -> "缓冲中…"
                            UploadedAmbientPlayer.isPaused(s.id) -> "已暂停"
                            UploadedAmbientPlayer.isPlaying(s.id) -> "播放中"
                            else -> ""
                        }
                        if (state.isNotEmpty()) Text(state, color = Jy.text3, fontSize = Fs.caption)
                    }
                    PlayButton(on, s.name) { UploadedAmbientPlayer.toggle(s) }
                }
                // Shown whenever isPlaying is true, whatever isPaused says. A sound with no stored
                // volume starts at 0.5.
                if (UploadedAmbientPlayer.isPlaying(s.id)) {
                    IosSlider(UploadedAmbientPlayer.volumes[s.id] ?: 0.5f, "${s.name}音量") { UploadedAmbientPlayer.setVolume(it, s.id) }
                }
            }
        }

        if (RadioState.stories.isNotEmpty()) RadioCard("睡前故事") {
            RadioState.stories.forEach { s ->
                val current = StoryPlayer.currentId == s.id
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(s.title, Modifier.weight(1f), color = if (current) Jy.accent else Jy.text, fontSize = Fs.subheadline)
                    if (current) Icon(Icons.Filled.Stop, "停止", Modifier.size(28.dp).clickable { StoryPlayer.stop(); story = null }
                        .padding(4.dp), tint = Jy.text2)
                    PlayButton(current && !StoryPlayer.paused, s.title) {
                        // A story that is not current starts from the beginning and becomes the
                        // tracked story. The current one resumes if paused and pauses if playing.
                        when {
                            !current -> { story = s; StoryPlayer.play(s) }
                            StoryPlayer.paused -> StoryPlayer.resume(s)
                            else -> StoryPlayer.pause()
                        }
                    }
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().glassCard(16.dp).clickable(onClick = openChannels).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(moonStars, null, Modifier.size(22.dp), tint = Jy.accent)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("唠嗑频道", color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.SemiBold)
                Text("和同样睡不着的人聊聊", color = Jy.text2, fontSize = Fs.caption)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Jy.faint)
        }
    }
}

/**
 * Content runs in ColumnScope, so callers can use weight and alignment. The optional title and
 * every child are spaced 10dp apart.
 */
@Composable
private fun RadioCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().glassCard(16.dp).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (title != null) Text(title, color = Jy.text, fontSize = Fs.headline, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
private fun Figure(value: String, label: String) {
    Column {
        Text(value, color = Jy.text, fontSize = Fs.title3, fontWeight = FontWeight.SemiBold)
        Text(label, color = Jy.text3, fontSize = Fs.caption)
    }
}

/** 播放 / 暂停圆钮；无障碍描述为「播放 X」或「暂停 X」。 */
@Composable
private fun PlayButton(playing: Boolean, what: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the touch ripple stays inside the circle.
    Box(Modifier.size(34.dp).clip(CircleShape).background(Jy.brand).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, (if (playing) "暂停 " else "播放 ") + what,
            Modifier.size(20.dp), tint = Color.White)
    }
}

/** iOS 式细轨滑块：按下即跳到按点，横向拖动连续调节，取值 0..1。 */
@Composable
private fun IosSlider(value: Float, label: String, modifier: Modifier = Modifier, onChange: (Float) -> Unit) {
    // pointerInput is keyed on Unit and never restarts. Reading onChange through this state lets
    // the gesture call the newest lambda instead of the one from the first composition.
    val change by rememberUpdatedState(onChange)
    BoxWithConstraints(
        modifier.fillMaxWidth().height(28.dp).semantics { contentDescription = label }
            .pointerInput(Unit) { awaitEachGesture { iosSliderDrag({ change(it) }, size.width.toFloat(), this@pointerInput) } },
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(Jy.cardSoft))
        Box(Modifier.fillMaxWidth(value).height(4.dp).clip(CircleShape).background(Jy.brand))
        // The thumb travels over the width minus its own 22dp, so it stays inside the track. On a
        // 300dp track at value 0.5 it sits 139dp from the start; at 1 its right edge meets the
        // track end.
        Box(Modifier.offset(x = (maxWidth - 22.dp) * value).size(22.dp).alpha(0.95f).clip(CircleShape).background(Color.White))
    }
}
