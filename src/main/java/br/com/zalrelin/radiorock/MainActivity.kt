/*
 * Runs a live radio screen in Jetpack Compose that controls playback through a Media3
 * MediaController bound to RadioPlaybackService, and polls an HTTP endpoint for the current song
 * and recent history. MainActivity builds the controller asynchronously in onStart and releases it
 * in onStop. It stores the controller in Compose state, so RadioScreen recomposes and re-attaches
 * its player listener whenever the controller appears or disappears. RadioScreen keeps all display
 * state and updates it from two sources: player callbacks and a 20-second loop that calls
 * fetchNowPlaying on the IO dispatcher. Title and artist are written by both sources, so whichever
 * writes last is what the screen shows.
 */
package br.com.zalrelin.radiorock

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Ties the controller's lifetime to the visible period of the activity: it connects in onStart and
 * disconnects in onStop, so RadioScreen only gets a non-null controller between those two calls.
 */
class MainActivity : ComponentActivity() {
    /**
     * Kept so the completion listener can tell whether its future is still current, and so onStop
     * can release it whether it is pending or done.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Snapshot state, so assigning it from the future's listener recomposes the content set in
     * onCreate, which reads it.
     */
    private var controller by mutableStateOf<MediaController?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen gets the controller and two callbacks that start activities from this
        // activity's context; shareRadio wraps an ACTION_SEND text intent in a chooser with no
        // title.
        setContent {
            ZalreLinRockTheme {
                RadioScreen(
                    controller = controller,
                    openUrl = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) },
                    shareRadio = {
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, RadioConfig.WEBSITE_URL)
                        startActivity(Intent.createChooser(send, null))
                    },
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The token names the session service component in this app; buildAsync returns a future
        // that completes once the controller has connected or failed.
        val token = SessionToken(this, ComponentName(this, RadioPlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        controllerFuture = future
        // The identity check drops a result from a future that onStop has already cleared or that
        // a later onStart has replaced, as in a quick stop and start where the first future
        // completes late. runCatching turns a failed connection into a null controller, which
        // keeps the play button disabled. directExecutor runs the listener on whichever thread
        // completes the future.
        future.addListener(
            { if (controllerFuture === future) controller = runCatching { future.get() }.getOrNull() },
            MoreExecutors.directExecutor(),
        )
    }

    /**
     * Nulling the state makes the screen disable playback controls and dispose its listener
     * effect; releaseFuture cancels a still-pending connection or releases a connected controller.
     */
    override fun onStop() {
        controller = null
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        super.onStop()
    }
}

/**
 * Blocking GET, so it must run off the main thread, as RadioScreen does through Dispatchers.IO. It
 * throws on a non-2xx status, on I/O failure and on a body that is not a JSON object, and the
 * poller turns every such failure into a skipped cycle.
 */
internal fun fetchNowPlaying(): NowPlayingInfo {
    val url = URL("${"https://stream-station.example".trimEnd('/')}/nowplaying.php")
    val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        // Connect and read each time out after 6 seconds, so a stalled server holds one poll for a
        // bounded time instead of indefinitely.
        connectTimeout = 6000
        readTimeout = 6000
        useCaches = false
        setRequestProperty("Accept", "application/json")
        setRequestProperty("User-Agent", "ZALRELIN-ROCK-ANDROID/1.0")
    }

    // The finally block disconnects on every path, including the error thrown for a bad status.
    return try {
        val code = conn.responseCode
        // error throws IllegalStateException with the status in its message, for example "HTTP
        // 503".
        if (code !in 200..299) error("HTTP $code")

        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(body)
        // A missing song key yields a blank value, which the poller treats as no update to the
        // current song.
        val song = json.optString("song", "").trim()

        val historyArray = json.optJSONArray("history")
        val history = mutableListOf<String>()

        if (historyArray != null) {
            // Only the first three array elements are read, so dropped placeholders or duplicates
            // leave fewer than three: entries "A", "a", "B", "C" give ["A", "B"], because "C" at
            // index 3 is never examined.
            val limit = minOf(historyArray.length(), 3)
            for (i in 0 until limit) {
                // Elements that are not objects, or that lack a song key, become blank and fail
                // the filter below.
                val item = historyArray.optJSONObject(i)?.optString("song", "")?.trim().orEmpty()
                // Collapses whitespace runs to single spaces, so "Band  -\tSong" becomes "Band -
                // Song" before the checks and the duplicate test.
                val cleaned = item.replace(Regex("\\s+"), " ").trim()
                // Skip placeholder entries and case-insensitive duplicates
                if (
                    cleaned.isNotBlank() &&
                    cleaned != "-" &&
                    cleaned != "" &&
                    cleaned != "" &&
                    !cleaned.equals("null", true) &&
                    !cleaned.equals("unknown", true)
                ) {
                    // The case-insensitive check keeps the first spelling seen, so "Band - Song"
                    // then "BAND - SONG" stores only the first.
                    if (history.none { it.equals(cleaned, true) }) history.add(cleaned)
                }
            }
        }

        NowPlayingInfo(song = song, history = history)
    } finally {
        conn.disconnect()
    }
}

/**
 * Returns false for a non-2xx status; otherwise it returns the boolean read from the response
 * object, with false when that field is absent. Network errors propagate as IOException, and a
 * response body that is not an object propagates as JSONException.
 */
@Throws(IOException::class, JSONException::class)
fun sendVote(song: String, vote: String, deviceId: String): Boolean {
    val url = URL("https://stream-station.example".trimEnd('/') + "")
    val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 6000
        readTimeout = 6000
        // doOutput must be set before the output stream can be opened to send the JSON body.
        doOutput = true
        useCaches = false
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Accept", "application/json")
        setRequestProperty("User-Agent", "ZALRELIN-ROCK-ANDROID/1.0")
    }

    try {
        val payload = JSONObject()
            .put("song", song)
            .put("vote", vote)
            .put("device_id", deviceId)
            .toString()

        // The body has to be written before responseCode is read, because reading the response
        // completes the request and the output stream can no longer be opened after that.
        conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

        val code = conn.responseCode
        if (code !in 200..299) return false

        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(body)
        return json.optBoolean("", false)
    } finally {
        conn.disconnect()
    }
}

/**
 * Strips a leading track number of one to four digits, then collapses whitespace. "03 - Song"
 * loses "03 - " in the first pattern, "12) Intro" becomes "Intro", and "7 Band" loses "7 " in the
 * second pattern, which catches numbers followed only by spaces.
 */
private fun cleanDisplayText(value: String): String {
    return value
        .replace(Regex("^\\s*\\d{1,4}\\s*[.\\-_)]\\s*"), "")
        .replace(Regex("^\\s*\\d{1,4}\\s+"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
}

// Splits "Artist - Title" into (title, artist)
private fun splitSong(raw: String): Pair<String, String> {
    // With limit 2 only the first " - " splits, so "A - B - C" gives artist "A" and title "B - C";
    // with no separator the whole string becomes the title and the station name stands in as
    // artist.
    val parts = raw.split(" - ", limit = 2)
    return if (parts.size == 2) {
        cleanDisplayText(parts[1]) to cleanDisplayText(parts[0])
    } else {
        cleanDisplayText(raw) to "ZALRELIN ROCK"
    }
}

/**
 * Overrides four colors of the Material 3 dark scheme; all other roles keep darkColorScheme's
 * defaults.
 */
@Composable
fun ZalreLinRockTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFFA83CFF),
            secondary = Color(0xFFFF3CBF),
            background = Color(0xFF05030A),
            surface = Color(0xFF100A18),
        ),
        content = content,
    )
}

/**
 * State is held with remember, so it lasts while the composable stays in composition but is
 * rebuilt when the activity is recreated. The controller parameter changes identity on each
 * onStart/onStop, which restarts the effects keyed on it.
 */
@Composable
fun RadioScreen(
    controller: MediaController?,
    openUrl: (String) -> Unit,
    shareRadio: () -> Unit,
) {
    // Seeded once from the controller present at first composition; after that only the player
    // listener changes it.
    var isPlaying by remember { mutableStateOf(controller?.isPlaying == true) }
    var currentTitle by remember { mutableStateOf("ZALRELIN ROCK") }
    var currentArtist by remember { mutableStateOf("Rádio Rock • 24 horas") }
    var status by remember { mutableStateOf("PRONTA PARA TOCAR") }
    var recentHistory by remember { mutableStateOf<List<String>>(emptyList()) }
    // These three states are also kept as State objects so the vote calls, which run on a
    // background coroutine outside composition, receive the holders rather than snapshot values.
    val currentRawSongState = remember { mutableStateOf("") }
    var currentRawSong by currentRawSongState
    val selectedVoteState = remember { mutableStateOf("") }
    var selectedVote by selectedVoteState
    val voteSendingState = remember { mutableStateOf(false) }
    var voteSending by voteSendingState

    val context = LocalContext.current
    // ANDROID_ID is read once per composition, and the fixed fallback is used when the system
    // returns null.
    val deviceId = remember {
        Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "zalrelin-android"
    }

    // Keyed on controller, so a replaced or nulled controller disposes the old listener before a
    // new one is attached; a null controller registers nothing and disposes nothing.
    DisposableEffect(controller) {
        if (controller == null) return@DisposableEffect onDispose { }

        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
                status = if (playing) "AO VIVO 24H" else "PAUSADA"
            }

            // A transition reads the controller's current metadata, while the metadata callback
            // below passes the new value directly.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                refreshMetadata(controller, { currentTitle = it }, { currentArtist = it })
            }

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                refreshMetadata(controller, { currentTitle = it }, { currentArtist = it }, mediaMetadata)
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Reads isPlaying back from the controller because playWhenReady can be true while
                // the player is still buffering and not yet playing.
                isPlaying = controller.isPlaying
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // READY splits on whether playback is actually running; IDLE and any other state
                // fall back to the ready-to-play label.
                status = when (playbackState) {
                    Player.STATE_BUFFERING -> "CARREGANDO SINAL"
                    Player.STATE_READY -> if (controller.isPlaying) "AO VIVO 24H" else "PRONTA PARA TOCAR"
                    Player.STATE_ENDED -> "SINAL ENCERRADO"
                    else -> "PRONTA PARA TOCAR"
                }
            }
        }

        // Callbacks only report later changes, so the current playing flag and metadata are copied
        // in right after registering.
        controller.addListener(listener)
        isPlaying = controller.isPlaying
        refreshMetadata(controller, { currentTitle = it }, { currentArtist = it })

        onDispose {
            controller.removeListener(listener)
        }
    }

    LaunchedEffect(controller) {
        // Runs once per new controller: an idle player is prepared so the stream loads; preparing
        // does not start playback unless play was requested.
        if (controller != null && controller.playbackState == Player.STATE_IDLE) controller.prepare()
    }

    // Polls the now-playing endpoint every 20 seconds
    LaunchedEffect(Unit) {
        // Loops until the effect leaves composition, and cancellation lands at withContext or
        // delay. Keyed on Unit, so it keeps running across controller changes.
        while (true) {
            // Any failure, including a bad status or bad JSON, becomes null, so the screen keeps
            // its previous values until the next tick.
            val nowPlaying = runCatching { withContext(Dispatchers.IO) { fetchNowPlaying() } }.getOrNull()
            if (nowPlaying != null) {
                if (nowPlaying.song.isNotBlank()) {
                    // Clears the vote highlight only when a different song replaces a known one;
                    // on the first successful fetch currentRawSong is blank, so the vote is kept.
                    if (currentRawSong.isNotBlank() && currentRawSong != nowPlaying.song) selectedVote = ""

                    currentRawSong = nowPlaying.song

                    val (songTitle, songArtist) = splitSong(nowPlaying.song)
                    currentTitle = songTitle
                    currentArtist = songArtist
                }

                // The history is updated even when the song is blank, and the entry matching the
                // current song is dropped: song "A - X" with history ["A - X", "B - Y"] shows ["B
                // - Y"].
                recentHistory = nowPlaying.history
                    .filter { it.isNotBlank() && it != "-" && !it.equals(nowPlaying.song, ignoreCase = true) }
                    .distinctBy { it.lowercase() }
                    .take(3)
            }

            // Twenty seconds between the end of one fetch and the start of the next, so slow
            // responses stretch the cycle.
            delay(20000)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF05030A),
                        Color(0xFF13051F),
                        Color(0xFF05030A),
                    )
                )
            )
            .padding(horizontal = 24.dp, vertical = 22.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Vertical scrolling keeps the lower buttons reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Image(
                painter = painterResource(R.drawable.zalrelin_logo),
                contentDescription = "ZALRELIN ROCK",
                modifier = Modifier.size(220.dp),
                contentScale = ContentScale.Fit,
            )

            Spacer(Modifier.height(12.dp))

            Surface(
                shape = RoundedCornerShape(999.dp),
                color = Color(0x33A83CFF),
            ) {
                // The status chip turns pink while playing and grey otherwise, following isPlaying
                // rather than the status text.
                Text(
                    text = "" + status,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = if (isPlaying) Color(0xFFFF4BC9) else Color(0xFFD8C7E8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.height(18.dp))

            Text(
                text = currentTitle,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )

            Text(
                text = currentArtist,
                modifier = Modifier.padding(top = 4.dp),
                color = Color(0xFFB9A9C6),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The enabled flag and the check inside onClick both depend on voteSending, which
                // is set on the main thread before launching, so double taps cannot start two
                // sends. The song is captured before launching, so the vote targets the song shown
                // at click time even if a poll changes it meanwhile.
                Button(
                    onClick = {
                        if (currentRawSong.isNotBlank() && !voteSending) {
                            voteSending = true
                            val songToVote = currentRawSong
                            CoroutineScope(Dispatchers.IO).launch {
                                sendLikeVote(songToVote, deviceId, currentRawSongState, selectedVoteState, voteSendingState)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = currentRawSong.isNotBlank() && !voteSending,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (selectedVote == "like") Color(0xFFA83CFF) else Color(0xFF24142F),
                        contentColor = Color.White,
                    ),
                ) {
                    Text(
                        if (selectedVote == "like") "" else "",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }

                // Mirrors the like button, differing only in the call it launches and in its
                // highlight color.
                Button(
                    onClick = {
                        if (currentRawSong.isNotBlank() && !voteSending) {
                            voteSending = true
                            val songToVote = currentRawSong
                            CoroutineScope(Dispatchers.IO).launch {
                                sendDislikeVote(songToVote, deviceId, currentRawSongState, selectedVoteState, voteSendingState)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = currentRawSong.isNotBlank() && !voteSending,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (selectedVote == "dislike") Color(0xFF7B2C8F) else Color(0xFF24142F),
                        contentColor = Color.White,
                    ),
                ) {
                    Text(
                        if (selectedVote == "dislike") "" else "",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }

            }

            Spacer(Modifier.height(14.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = Color(0x331B1025),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "🕘  ÚLTIMAS TOCADAS",
                        color = Color(0xFFE7C8FF),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Spacer(Modifier.height(6.dp))
                    // An empty list, which is the case before the first successful poll, shows a
                    // placeholder line.
                    if (recentHistory.isEmpty()) {
                        Text(
                            text = "O histórico está começando agora...",
                            color = Color(0xFF8F819A),
                            fontSize = 11.sp,
                        )
                    } else {
                        // cleanDisplayText strips any existing leading number, so "02. Band -
                        // Song" is shown as "1. Band - Song" rather than carrying both numbers.
                        recentHistory.take(3).forEachIndexed { index, song ->
                            Text(
                                text = "${index + 1}. ${cleanDisplayText(song)}",
                                color = Color(0xFFC8B8D2),
                                fontSize = 11.sp,
                                maxLines = 1,
                            )
                            // Adds spacing only between rows, not after the last one.
                            if (index < recentHistory.take(3).lastIndex) Spacer(Modifier.height(3.dp))
                        }
                    }
                }
            }

            Spacer(Modifier.height(18.dp))

            // The Elvis return leaves the click handler when there is no controller. An idle
            // player, for example after an error, is prepared before play, so pressing play
            // recovers without reconnecting.
            Button(
                onClick = {
                    controller ?: return@Button
                    if (controller.isPlaying) {
                        controller.pause()
                    } else {
                        if (controller.playbackState == Player.STATE_IDLE) controller.prepare()
                        controller.play()
                    }
                },
                modifier = Modifier.size(108.dp),
                enabled = controller != null,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFA83CFF),
                    contentColor = Color.White,
                ),
            ) {
                Text(
                    text = if (isPlaying) "❚❚" else "",
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Black,
                )
            }

            Spacer(Modifier.height(26.dp))

            // Both buttons hand a configured URL to openUrl, which fires an ACTION_VIEW intent for
            // whatever app handles it.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = { openUrl(RadioConfig.REQUEST_URL) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFA83CFF),
                        contentColor = Color.White,
                    ),
                ) {
                    Text("🎵  Pedido")
                }

                Button(
                    onClick = { openUrl(RadioConfig.WEBSITE_URL) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF6F2DBD),
                        contentColor = Color.White,
                    ),
                ) {
                    Text("🌐  Site oficial")
                }
            }

            Spacer(Modifier.height(10.dp))

            // Delegates to the activity's share chooser with the website URL as the text.
            Button(
                onClick = shareRadio,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF25152F),
                    contentColor = Color.White,
                ),
            ) {
                Text("↗  Compartilhar rádio")
            }

            Spacer(Modifier.height(18.dp))

            Text(
                text = "",
                color = Color(0xFF766A82),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(20.dp))
        }
    }
}

// Falls back to the station defaults when the metadata has no usable title or artist
internal fun refreshMetadata(
    controller: MediaController,
    setTitle: (String) -> Unit,
    setArtist: (String) -> Unit,
    explicitMetadata: MediaMetadata? = null,
) {
    // onMediaMetadataChanged passes the fresh metadata explicitly; other callers read the
    // controller's current metadata. A null or whitespace-only title such as "  " falls back to
    // the station name, and a missing artist falls back to the slogan.
    val metadata = explicitMetadata ?: controller.mediaMetadata
    setTitle(metadata.title?.toString()?.takeIf { it.isNotBlank() } ?: "ZALRELIN ROCK")
    setArtist(metadata.artist?.toString()?.takeIf { it.isNotBlank() } ?: "Rádio Rock • 24 horas")
}
