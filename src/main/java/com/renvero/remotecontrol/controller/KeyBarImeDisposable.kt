/*
 * Compose effect cleanup that hides the software keyboard, when a controller exists, on disposal.
 */
package com.renvero.remotecontrol.controller

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.SoftwareKeyboardController

class KeyBarImeDisposable(private val ime: SoftwareKeyboardController?) : DisposableEffectResult {
    override fun dispose() {
        ime?.hide()
    }
}
