package com.nortetix.sleep

import java.io.File

// Uploads the recorded voice file and posts it to the channel as a voice message.
internal suspend fun sendChatVoice(f: File, channelId: String, dur: Int) = runCatching { val b = f.readBytes(); val up = Api.upload(b, "audio/mp4", f.name); val path = up.optString("path"); Api.get("Radio.sendChat", mapOf("channel_id" to channelId, "content" to "", "type" to "1", "voice" to path, "voice_length" to dur.toString())) }
