package br.com.zalrelin.radiorock

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioTrack
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.Lifecycle
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.ListenableFuture
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The host's part that Robolectric does not do by itself: RadioPlaybackService is registered, created and its
 * binder handed to the MediaController that binds it; it is destroyed afterwards. The station starts first.
 */
class RadioServiceRule(private val startStation: () -> Unit) : ExternalResource() {
    lateinit var service: ServiceController<RadioPlaybackService>
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val component = ComponentName(app, RadioPlaybackService::class.java)
    private var controller: ListenableFuture<MediaController>? = null

    override fun before() {
        startStation()
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(MediaSessionService.SERVICE_INTERFACE))
        service = Robolectric.buildService(RadioPlaybackService::class.java).create()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent))
    }

    /** Connects a MediaController, as the app does. */
    fun connect(): MediaController {
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        controller = future
        idleUntil { future.isDone }
        return future.get()
    }

    override fun after() {
        controller?.let { MediaController.releaseFuture(it) }
        if (service.get().lifecycle.currentState != Lifecycle.State.DESTROYED) service.destroy()
    }
}

/** The station stand-in, stubs/Station.java, run with a playlist; one at a time. */
object Station {
    val log = File("target/station/station.log")

    fun start(secondsASong: Int, vararg songs: String) = start(secondsASong, File("target/station/playlist.txt").apply {
        parentFile.mkdirs()
        writeText(songs.joinToString("\n"))
    })

    fun start(secondsASong: Int, playlist: File) {
        System.getProperty("station.pid")?.let { pid -> ProcessHandle.of(pid.toLong()).ifPresent { it.destroy(); it.onExit().join() } }
        log.parentFile.mkdirs()
        val java = System.getProperty("java.home") + "/bin/java"
        val process = ProcessBuilder(java, "stubs/Station.java", playlist.path, "$secondsASong")
            .redirectErrorStream(true).redirectOutput(log).start()
        System.setProperty("station.pid", "${process.pid()}")
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (!log.readText().contains("listening")) {
            check(process.isAlive && System.nanoTime() < end) { "the station did not start: " + log.readText() }
            Thread.sleep(50)
        }
    }
}

/**
 * The device's speaker: an audio track plays what it is given as Robolectric's clock moves. Robolectric's own counts
 * all it is given as played at once, so the player runs past what it has loaded and can be left buffering.
 */
@Implements(AudioTrack::class)
class SpeakerAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedMillis = 0L
    private var lastLook = 0L
    private var playing = false

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (playing) playedMillis += now - lastLook
        playing = track.playState == AudioTrack.PLAYSTATE_PLAYING
        lastLook = now
        playedMillis = minOf(playedMillis, super.getPlaybackHeadPosition() * 1000L / track.sampleRate)
        return (playedMillis * track.sampleRate / 1000).toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedMillis = 0
    }
}

/** Runs the main looper a little at a time, so Robolectric's clock moves as the player needs, until done. */
fun idleUntil(done: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

/** Every text on the screen, in order. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
