/*
 * Plays one story at a time: a recording through MediaPlayer when the story has an href, otherwise
 * its body read aloud by a lazily created TextToSpeech engine. play calls stop first, so earlier
 * playback is torn down. Completion and error callbacks are posted to the main thread before they
 * change the Compose-observable state. Each reading gets a fresh utterance id, and callbacks with
 * any other id are dropped.
 */
package com.nortetix.sleep

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 全局播放控制。有 href 走录音，否则走 TTS 朗读；播完触发 onFinish。 */
object StoryPlayer {
    /**
     * Compose state, so UI reading it recomposes; null whenever nothing is loaded.
     */
    var currentId by mutableStateOf<String?>(null)
    var speaking by mutableStateOf(false)
    var paused by mutableStateOf(false)
    private var player: android.media.MediaPlayer? = null
    private var tts: android.speech.tts.TextToSpeech? = null
    private var utterance: String? = null
    /** Text and utterance id asked for before the engine finished binding; read once it has. */
    private var pending: Pair<String, String>? = null
    /**
     * Player and engine callbacks are posted here so state changes happen on the main thread.
     */
    private val main = android.os.Handler(android.os.Looper.getMainLooper())

    /** 播完自动触发 */
    var onFinish: (() -> Unit)? = null

    /**
     * The init callback runs later, so a speak issued before binding ends returns ERROR and is
     * parked in pending.
     */
    private fun ttsEngine(): android.speech.tts.TextToSpeech {
        var engine = tts
        if (engine == null) {
            engine = android.speech.tts.TextToSpeech(Session.app) { status ->
                if (status == android.speech.tts.TextToSpeech.SUCCESS) {
                    tts?.language = java.util.Locale.CHINA
                    pending?.let { (text, id) -> if (id == utterance) tts?.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, id) }
                } else if (pending != null && pending?.second == utterance) stop()
                // Cleared in both cases, so a parked request is spoken at most once.
                pending = null
            }
            tts = engine
            engine.setOnUtteranceProgressListener(object : android.speech.tts.UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                // Posted to the main thread. Done and error events whose id is not the current
                // utterance are ignored, so a stopped or replaced reading never fires onFinish.
                override fun onDone(id: String?) { main.post { if (id != null && id == utterance) finishCurrent() } }
                override fun onError(id: String?) { main.post { if (id != null && id == utterance) finishCurrent() } }
            })
        }
        return engine
    }

    fun play(s: Story) {
        stop()
        currentId = s.id; paused = false
        if (s.href.isNotBlank()) {
            val mp = android.media.MediaPlayer(); player = mp; speaking = true
            try {
                mp.setDataSource(Api.abs(s.href))
                mp.setOnPreparedListener { it.start() }
                mp.setOnCompletionListener { main.post { finishCurrent() } }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                mp.setOnErrorListener { _, _, _ -> main.post { finishCurrent(); AppState.show("故事加载失败，换一个试试") }; true }
                mp.prepareAsync()
            } catch (_: Throwable) { finishCurrent(); AppState.show("故事加载失败，换一个试试") }
        } else {
            // nanoTime makes each id unique: replaying story 7 gives a new id, so done events from
            // the earlier reading of story 7 no longer match.
            val id = "story-${s.id}-${System.nanoTime()}"
            utterance = id
            if (ttsEngine().apply { setSpeechRate(0.84f); setPitch(0.95f) }.speak(s.body, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, id) == android.speech.tts.TextToSpeech.ERROR) pending = s.body to id
            speaking = true
        }
    }

    fun pause() {
        if (paused) return
        val mp = player
        if (mp != null) {
            try { mp.pause() } catch (_: Throwable) {}
            paused = true
        } else {
            val engine = tts ?: return
            // The engine has no pause, so speech is stopped and paused records it; if it was
            // already silent nothing changes.
            if (engine.isSpeaking) { engine.stop(); paused = true }
        }
    }

    fun resume(s: Story?) {
        if (!paused) return
        val mp = player
        if (mp != null) {
            try { mp.start() } catch (_: Throwable) {}
            paused = false
        } else if (s != null) {
            // 朗读已停无法续播 → 从头读
            val id = "story-${s.id}-${System.nanoTime()}"
            utterance = id
            // A failed speak is parked just as in play, under the new id.
            if (ttsEngine().speak(s.body, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, id) == android.speech.tts.TextToSpeech.ERROR) pending = s.body to id
            paused = false
        }
    }

    fun stop() {
        // Cleared first, so done or error events from the stopped reading, and any parked request,
        // no longer match.
        utterance = null
        tts?.stop()
        player?.let { try { it.stop(); it.release() } catch (_: Throwable) {} }
        player = null
        speaking = false; paused = false; currentId = null
    }

    private fun finishCurrent() {
        // Unlike stop, this path then notifies onFinish.
        player?.let { try { it.release() } catch (_: Throwable) {} }
        player = null
        utterance = null
        speaking = false; paused = false; currentId = null
        onFinish?.invoke()
    }
}
