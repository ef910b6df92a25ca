/*
 * Applies the outcome of a finished like request to the shared Compose vote state.
 */
package br.com.zalrelin.radiorock

import androidx.compose.runtime.MutableState

internal suspend fun applyLikeResult(
    ok: Boolean,
    songToVote: String,
    currentRawSongState: MutableState<String>,
    selectedVoteState: MutableState<String>,
    voteSendingState: MutableState<Boolean>
) {
    // A result that arrives after the song changed is dropped, so the vote is not shown on a
    // different song.
    if (ok && currentRawSongState.value == songToVote) {
        selectedVoteState.value = "like"
    }
    // Cleared after success, failure or a stale result.
    voteSendingState.value = false
}
