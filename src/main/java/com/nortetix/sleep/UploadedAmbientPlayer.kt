/*
 * Plays uploaded ambient sounds as looping MediaPlayers, one per sound id. The playing, paused and
 * buffering lists and the volumes map are Compose snapshot state for the UI, and the private
 * players map holds the players. toggle starts a player on first use and afterwards flips pause;
 * stop releases the player and clears the id from every list.
 */
package com.nortetix.sleep

import android.media.MediaPlayer
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

object UploadedAmbientPlayer {
    private val players = mutableMapOf<String, MediaPlayer>()
    val playing: SnapshotStateList<String> = mutableStateListOf<String>()
    val paused: SnapshotStateList<String> = mutableStateListOf<String>()
    val buffering: SnapshotStateList<String> = mutableStateListOf<String>()
    fun isPlaying(id: String) = playing.contains(id)
    fun isPaused(id: String) = paused.contains(id)
    fun isBuffering(id: String) = buffering.contains(id)
    val volumes: SnapshotStateMap<String, Float> = mutableStateMapOf<String, Float>()

    fun toggle(s: AmbientItem) {
        val player = players[s.id]
        if (player == null) start(s) else {
            // A paused sound resumes and leaves paused. Any other existing player is paused,
            // including one that is still buffering.
            if (paused.contains(s.id)) { runCatching { player.start() }; paused.remove(s.id) }
            else { runCatching { player.pause() }; paused += s.id }
        }
    }

    private fun start(sound: AmbientItem) {
        val url = Api.abs(sound.audioUrl); if (url.isBlank()) return
        val player = MediaPlayer(); players[sound.id] = player
        playing += sound.id; buffering += sound.id
        // Uses the last volume set for this id, or 0.5 if none was set.
        val vol = volumes[sound.id] ?: 0.5f

        runCatching {
            player.setDataSource(url)
            player.isLooping = true
            player.setVolume(vol, vol)
            // A sound paused while buffering stays paused once prepared.
            player.setOnPreparedListener { if (sound.id !in paused) it.start(); buffering.remove(sound.id) }
            // Returning true marks the error as handled. stop releases the player and clears its
            // state.
            player.setOnErrorListener { _, _, _ -> stop(sound.id); AppState.show("白噪音加载失败"); true }
            player.prepareAsync()
        }.onFailure { stop(sound.id) }
    }

    fun setVolume(vol: Float, id: String) {
        // The volume is stored even when there is no player, so a later start picks it up.
        volumes[id] = vol
        players[id]?.let { runCatching { it.setVolume(vol, vol) } }
    }

    private fun stop(id: String) {
        players.remove(id)?.let { runCatching { it.stop() }; runCatching { it.release() } }
        playing.remove(id); paused.remove(id); buffering.remove(id)
    }

    /**
     * Copies the keys first, because stop removes entries from players.
     */
    fun stopAll() { players.keys.toList().forEach(::stop) }
}
