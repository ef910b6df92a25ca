/*
 * Immutable holder for the current song and a list of history entries.
 */
package br.com.zalrelin.radiorock

internal data class NowPlayingInfo(
    val song: String,
    val history: List<String>
)
