package br.com.zalrelin.radiorock

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start run, kept out of the plain test run by its name: the station stand-in plays -Dplaylist
 * (stubs/playlist.txt, -DsecondsASong=30 each) and MainActivity runs under Robolectric, its Android host here,
 * bound to RadioPlaybackService, for -Dseconds=60, printing what the screen shows every 5 seconds, then the
 * station's log.
 */
@RunWith(AndroidJUnit4::class)
class RadioRun {
    private val host = RadioServiceRule {
        Station.start(Integer.getInteger("secondsASong", 30), File(System.getProperty("playlist", "stubs/playlist.txt")))
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun run() {
        compose.mainClock.autoAdvance = false
        for (second in 1..Integer.getInteger("seconds", 60)) {
            Thread.sleep(1_000)
            compose.mainClock.advanceTimeBy(1_000)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            if (second % 5 == 0) println("[screen ${second}s] " + compose.texts().filter { it.isNotBlank() }.joinToString(" | "))
        }
        print(Station.log.readText())
    }
}
