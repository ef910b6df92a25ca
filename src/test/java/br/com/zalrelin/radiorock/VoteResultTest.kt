/*
 * Checks the vote reply handlers: the vote mark stays empty when the reply names a song other than
 * the current one or reports failure, sending is cleared either way, and a true reply for the
 * current song records "dislike".
 */
package br.com.zalrelin.radiorock

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class VoteResultTest {
    @Test
    fun aReplyMarksOnlyTheCurrentSongAndAlwaysEndsTheSending() = runBlocking {
        val current = mutableStateOf("AC/DC - Highway to Hell")
        val vote = mutableStateOf("")
        val sending = mutableStateOf(true)

        applyLikeResult(true, "Black Sabbath - Paranoid", current, vote, sending)
        assertEquals("", vote.value)
        assertFalse(sending.value)

        sending.value = true
        applyDislikeResult(false, "AC/DC - Highway to Hell", current, vote, sending)
        assertEquals("", vote.value)
        assertFalse(sending.value)

        applyDislikeResult(true, "AC/DC - Highway to Hell", current, vote, sending)
        assertEquals("dislike", vote.value)
    }
}
