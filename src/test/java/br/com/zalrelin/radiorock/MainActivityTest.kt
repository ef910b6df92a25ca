/*
 * Drives the radio screen under Robolectric against a running station process and the playback
 * service that RadioServiceRule registers. Buttons are found by position among clickable nodes,
 * and the screen's words are read through texts(). Tests that wait on the station's polling turn
 * off the Compose clock's auto-advance and push it by hand, so a 20 s poll happens at once; the
 * station's log file then shows what the app sent.
 */
package br.com.zalrelin.radiorock

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * Each song lasts 600 s, so the first entry stays current through most tests.
     */
    private val host = RadioServiceRule { Station.start(600, "AC/DC - Highway to Hell", "Black Sabbath - Paranoid") }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The host rule is outermost, so the station runs and the service is bound before the activity
     * launches, and the service is destroyed only after the activity is closed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Index 0 is the like button and index 2 the play button, counted among all clickable nodes.
     */
    private fun button(index: Int) = compose.onAllNodes(hasClickAction())[index]

    /**
     * A failed assertion gives false instead of throwing, so this can be polled inside waitUntil.
     */
    private fun isEnabled(index: Int) = runCatching { button(index).assertIsEnabled() }.isSuccess

    private val player get() = host.service.get().sessions.single().player

    /** Polls the station once more, as the screen does every 20 s, and waits for the screen to show [text]. */
    private fun pollUntilShown(text: String) {
        // Auto-advance stays off for the rest of the test, so later waits move frames by hand.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(20_000)
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            text in compose.texts()
        }
    }

    @Test
    fun opensTheRadioScreenConnectedToThePlaybackService() {
        compose.onNodeWithContentDescription("ZALRELIN ROCK").assertExists()
        compose.waitUntil(10_000) { isEnabled(2) && "PRONTA PARA TOCAR" in compose.texts() }
    }

    @Test
    fun requestWebsiteAndShareButtonsStartTheirIntents() {
        val app = shadowOf(compose.activity.application)
        compose.onNodeWithText("🎵  Pedido").performClick()
        app.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(RadioConfig.REQUEST_URL, it.dataString)
        }
        compose.onNodeWithText("🌐  Site oficial").performClick()
        assertEquals(RadioConfig.WEBSITE_URL, app.nextStartedActivity.dataString)
        compose.onNodeWithText("↗  Compartilhar rádio").performScrollTo().performClick()
        val share = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(RadioConfig.WEBSITE_URL, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun showsTheStationsSongSplitWithTheEarlierSongsBelow() {
        // Replaces the rule's station with one of 4 s songs; after 4.5 s songNumber is (4500 /
        // 1000) / 4 = 1, so the second entry is current and the first is its history.
        Station.start(4, "AC/DC - Highway to Hell", "03. Deep Purple - Highway Star", "Black Sabbath - Paranoid")
        Thread.sleep(4_500)
        pollUntilShown("Highway Star")
        val texts = compose.texts()
        assertTrue(texts.toString(), "Deep Purple" in texts)
        assertTrue(texts.toString(), "1. AC/DC - Highway to Hell" in texts)
        // The current entry must show split into artist and title with its leading number dropped,
        // not as its raw line.
        assertFalse(texts.toString(), texts.any { it.endsWith("Deep Purple - Highway Star") })
    }

    @Test
    fun likeSendsTheVoteTheStationRecordsForTheCurrentSong() {
        pollUntilShown("Highway to Hell")
        button(0).performClick()
        // The station logs true only when the vote names its current song, here the first entry.
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            "vote like for AC/DC - Highway to Hell from zalrelin-android: true" in Station.log.readText()
        }
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); isEnabled(0) }
    }

    @Test
    fun playButtonPlaysAndPausesTheStationsStream() {
        idleUntil { isEnabled(2) }
        button(2).performClick()
        // idleUntil moves Robolectric's clock in 10 ms steps, so the player can load the stream
        // and start.
        idleUntil { player.isPlaying && compose.texts().let { "❚❚" in it && "AO VIVO 24H" in it } }
        assertTrue(Station.log.readText().contains("stream opened"))
        button(2).performClick()
        compose.waitUntil(10_000) { compose.texts().let { "❚❚" !in it && "PAUSADA" in it } }
        assertFalse(player.isPlaying)
    }
}
