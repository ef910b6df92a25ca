/*
 * Sends a dislike for a song, then switches to Main to apply the result to the Compose vote state.
 */
package br.com.zalrelin.radiorock

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendDislikeVote(
    songToVote: String,
    deviceId: String,
    currentRawSongState: MutableState<String>,
    selectedVoteState: MutableState<String>,
    voteSendingState: MutableState<Boolean>
) {
    // An exception from sendVote becomes false instead of propagating, so applyDislikeResult still
    // runs and clears the sending flag.
    val ok = runCatching { sendVote(songToVote, "dislike", deviceId) }.getOrDefault(false)
    withContext(Dispatchers.Main) { applyDislikeResult(ok, songToVote, currentRawSongState, selectedVoteState, voteSendingState) }
}
