/*
 * Mirrors MediaController player events into Compose states: the playing flag, the status text,
 * and the title and artist through refreshMetadata. Two callbacks write the status text, so the
 * last event to arrive sets what is shown.
 */
package br.com.zalrelin.radiorock

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController

internal class RadioPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val controller: MediaController,
    private val titleState: MutableState<String>,
    private val artistState: MutableState<String>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
        statusState.value = if (isPlaying) "AO VIVO AGORA" else "PAUSADO"
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        // Passes setter lambdas rather than the states, so refreshMetadata decides how title and
        // artist are derived.
        refreshMetadata(
            controller,
            { titleState.value = it },
            { artistState.value = it },
            mediaMetadata
        )
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // States not listed here, such as idle, fall through to else and keep the current text.
        statusState.value = when (playbackState) {
            Player.STATE_BUFFERING -> "CONECTANDO..."
            // Ready does not mean playing, so the controller's live isPlaying flag chooses between
            // the two texts.
            Player.STATE_READY -> if (controller.isPlaying) "AO VIVO AGORA" else "PRONTA PARA TOCAR"
            Player.STATE_ENDED -> "TRANSMISSÃO ENCERRADA"
            else -> statusState.value
        }
    }
}
