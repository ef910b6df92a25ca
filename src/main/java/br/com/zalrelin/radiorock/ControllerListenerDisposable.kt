/*
 * Detaches a RadioPlayerListener from its MediaController when the owning Compose DisposableEffect
 * leaves composition or restarts.
 */
package br.com.zalrelin.radiorock

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

internal class ControllerListenerDisposable(
    private val controller: MediaController,
    private val listener: RadioPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        controller.removeListener(listener)
    }
}
