/*
 * DisposableEffectResult whose dispose does nothing, for effects that have nothing to release.
 */
package br.com.zalrelin.radiorock

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
