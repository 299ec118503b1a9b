/*
 * Streams music through one Android MediaPlayer and tracks playback in a string state (idle,
 * loading, playing, paused, ended, error) that the control methods and the player's callbacks both
 * update. play tears down any earlier player, resets the fields and starts asynchronous
 * preparation; audio starts later, in the prepared callback. play, pause, resume and stop each
 * return a status() snapshot as JSON. destroy only releases the player and leaves state, url and
 * duration as they were.
 */
package com.valdatro.platform.runtime

import android.media.AudioAttributes
import android.media.MediaPlayer
import com.valdatro.platform.BuildConfig
import org.json.JSONObject

class AudioPlayerManager {
    private var player: MediaPlayer? = null
    private var state: String = "idle"
    private var errorMessage: String = ""
    private var currentUrl: String = ""
    private var durationMs: Int = 0

    fun play(rawUrl: String): JSONObject {
        val url = rawUrl.trim()
        // The URL must begin with the configured base URL, trailing slashes trimmed, followed by
        // the music stream path; anything else is rejected before the current player is touched.
        if (!url.startsWith("${BuildConfig.API_BASE_URL.trimEnd('/')}/api/v1/music/stream/")) {
            throw IllegalArgumentException("只允许播放 TVmini 音乐接口返回的地址")
        }
        releasePlayer()
        state = "loading"
        errorMessage = ""
        currentUrl = url
        durationMs = 0
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build(),
        )
        // prepareAsync returns at once, so start happens here; a failed duration read stores 0,
        // and status() then asks the player again.
        mediaPlayer.setOnPreparedListener { prepared ->
            durationMs = runCatching { prepared.duration }.getOrDefault(0)
            state = "playing"
            prepared.start()
        }
        mediaPlayer.setOnCompletionListener {
            state = "ended"
        }
        // Returning true marks the error as handled, so MediaPlayer does not also fire the
        // completion listener and the state stays "error".
        mediaPlayer.setOnErrorListener { _, what, extra ->
            state = "error"
            errorMessage = "$what/$extra"
            true
        }
        mediaPlayer.setDataSource(url)
        mediaPlayer.prepareAsync()
        return status()
    }

    fun pause(): JSONObject {
        val mediaPlayer = player
        // Pauses only when both the tracked state and the player report playing; otherwise nothing
        // changes.
        if (state == "playing" && mediaPlayer != null && mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            state = "paused"
        }
        return status()
    }

    fun resume(): JSONObject {
        val mediaPlayer = player
        // Only "paused" can resume; "ended" or "error" need a new play call.
        if (state == "paused" && mediaPlayer != null) {
            mediaPlayer.start()
            state = "playing"
        }
        return status()
    }

    fun stop(): JSONObject {
        releasePlayer()
        state = "idle"
        errorMessage = ""
        currentUrl = ""
        durationMs = 0
        return status()
    }

    fun status(): JSONObject {
        val activePlayer = player
        // Position is read only after preparation; loading, idle and error report 0.
        val position = if (activePlayer != null && state in POSITION_STATES) {
            runCatching { activePlayer.currentPosition }.getOrDefault(0)
        } else {
            0
        }
        val duration = when {
            // A cached duration wins; when it is 0 the live player is asked, and any failure
            // yields 0.
            durationMs > 0 -> durationMs
            activePlayer != null && state in POSITION_STATES -> runCatching { activePlayer.duration }.getOrDefault(0)
            else -> 0
        }
        return JSONObject()
            .put("state", state)
            .put("playing", state == "playing")
            .put("positionMs", position)
            .put("durationMs", duration)
            .put("error", errorMessage)
            .put("url", currentUrl)
    }

    fun destroy() {
        releasePlayer()
    }

    private fun releasePlayer() {
        val old = player
        // The field is cleared first, so later calls see no player; each teardown step has its own
        // runCatching, so a throwing stop() still lets reset and release run.
        player = null
        if (old != null) {
            runCatching { old.stop() }
            runCatching { old.reset() }
            runCatching { old.release() }
        }
    }

    companion object {
        private val POSITION_STATES = setOf("playing", "paused", "ended")
    }
}
