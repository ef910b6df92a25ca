/*
 * Runs a media session service that streams one live audio URL through ExoPlayer and, every 20
 * seconds, polls a JSON endpoint for the current song to rewrite the playing item's title and
 * artist. onCreate builds the player and session, then starts a main-thread runnable that
 * reschedules itself. Each tick hands the HTTP fetch to a single background thread, and the parsed
 * result is posted back to the main thread before the player is touched. onDestroy stops the
 * runnable, then the executor, session and player.
 */
package br.com.zalrelin.radiorock

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class RadioPlaybackService : MediaSessionService() {
    private lateinit var player: ExoPlayer
    private var mediaSession: MediaSession? = null
    private val metadataExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    // Refreshes the now-playing metadata every 20 seconds.
    private val metadataRunnable = object : Runnable {
        override fun run() {
            updateNowPlayingMetadata()
            // Reposting itself keeps the cycle alive until onDestroy removes it; the first run
            // happens at once from onCreate.
            mainHandler.postDelayed(this, 20_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        // Passing true as the second argument lets the player manage audio focus itself.
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .build()
            .apply {
                setHandleAudioBecomingNoisy(true)
                // With one item, REPEAT_MODE_ONE restarts the stream if it ends.
                repeatMode = Player.REPEAT_MODE_ONE
                setMediaItem(
                    MediaItem.Builder()
                        .setUri(RadioConfig.STREAM_URL)
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle("SAMPLE RADIO")
                                .setArtist("Rádio Rock 24H")
                                .build()
                        )
                        .build()
                )
                prepare()
            }

        mediaSession = MediaSession.Builder(this, player).build()

        mainHandler.post(metadataRunnable)
    }

    private fun updateNowPlayingMetadata() {
        metadataExecutor.execute {
            val rawSong = fetchCurrentSong()
            // A blank result covers both a failed request and an empty song field, so the previous
            // metadata stays in place.
            if (rawSong.isBlank()) return@execute

            val (title, artist) = splitSong(rawSong)

            mainHandler.post {
                // This block runs on the main thread, where the player is accessed; it skips the
                // update if the player is not initialized or has no current item.
                if (!::player.isInitialized) return@post
                val currentItem = player.currentMediaItem ?: return@post

                val updatedItem = currentItem.buildUpon()
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(title)
                            .setArtist(artist)
                            .setAlbumTitle("SAMPLE RADIO")
                            .build()
                    )
                    .build()

                // Play intent is captured before the item is replaced and set again afterwards, so
                // a metadata refresh does not leave playback paused.
                val wasPlaying = player.playWhenReady || player.isPlaying
                player.replaceMediaItem(player.currentMediaItemIndex, updatedItem)
                if (wasPlaying) {
                    player.playWhenReady = true
                }
            }
        }
    }

    private fun fetchCurrentSong(): String {
        val baseUrl = "https://radio.example".trimEnd('/')
        val endpoint = "$baseUrl/nowplaying.php"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 6000
            readTimeout = 6000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "SAMPLE-RADIO-ANDROID/1.0")
        }

        return try {
            val code = connection.responseCode
            // A non-2xx status yields an empty string, and the finally block still disconnects.
            if (code !in 200..299) return ""
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            JSONObject(body).optString("song", "").trim()
        } catch (_: Exception) {
            ""
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Strips a leading number of up to four digits, with or without a separator, then collapses
     * whitespace; "  07 - Song  Name" becomes "Song Name", and "1999 Party" becomes "Party".
     */
    private fun cleanDisplayText(value: String): String {
        return value
            .replace(Regex("^\\s*\\d{1,4}\\s*[.\\-_)]\\s*"), "")
            .replace(Regex("^\\s*\\d{1,4}\\s+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Splits at the first " - " into artist then title and returns title first; "Band - Song -
     * Live" gives title "Song - Live" and artist "Band".
     */
    private fun splitSong(raw: String): Pair<String, String> {
        val parts = raw.split(" - ", limit = 2)
        return if (parts.size == 2) {
            cleanDisplayText(parts[1]) to cleanDisplayText(parts[0])
        } else {
            cleanDisplayText(raw) to "SAMPLE RADIO"
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    /**
     * Swiping the task away stops the service only when playback is not meant to continue.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!player.playWhenReady) {
            stopSelf()
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Removing the callbacks first stops any new tick from being scheduled while the rest is
        // torn down.
        mainHandler.removeCallbacks(metadataRunnable)
        metadataExecutor.shutdownNow()
        mediaSession?.release()
        mediaSession = null
        if (::player.isInitialized) {
            player.release()
        }
        super.onDestroy()
    }
}
