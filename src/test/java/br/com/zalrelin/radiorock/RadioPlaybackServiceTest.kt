/*
 * Runs RadioPlaybackService through a MediaController from RadioServiceRule.connect, against a
 * station whose one 600 s entry stays current, and checks the playing item's metadata, what
 * removing the task does, and release on destroy.
 */
package br.com.zalrelin.radiorock

import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RadioPlaybackServiceTest {
    @get:Rule
    val host = RadioServiceRule { Station.start(600, "03. Deep Purple - Highway Star") }

    @Test
    fun putsTheStationsSongIntoThePlayingItem() {
        val player = host.connect()
        player.play()
        // The entry's leading number is dropped and the rest is split into title and artist.
        idleUntil { player.isPlaying && player.mediaMetadata.title == "Highway Star" }
        assertEquals("Deep Purple", player.mediaMetadata.artist)
    }

    @Test
    fun keepsPlayingWhenTheTaskIsRemovedAndStopsWhenPaused() {
        val service = host.service.get()
        val player = host.connect()
        player.play()
        idleUntil { player.isPlaying }
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        player.pause()
        idleUntil { !service.sessions.single().player.playWhenReady }
        // Once play is no longer wanted, removing the task makes the service stop itself.
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun releasesThePlayerAndTheSessionOnDestroy() {
        val player = host.connect()
        player.play()
        idleUntil { player.isPlaying }
        val servicePlayer = host.service.get().sessions.single().player
        host.service.destroy()
        idleUntil { !player.isConnected }
        assertEquals(Player.STATE_IDLE, servicePlayer.playbackState)
        // RadioServiceRule.after then sees DESTROYED and does not destroy the service a second
        // time.
        assertTrue(host.service.get().sessions.isEmpty())
    }
}
