/*
 * Suspend wrapper that passes straight through to fetchNowPlaying, adding no handling.
 */
package br.com.zalrelin.radiorock

internal suspend fun fetchNowPlayingInfo(): NowPlayingInfo = fetchNowPlaying()
