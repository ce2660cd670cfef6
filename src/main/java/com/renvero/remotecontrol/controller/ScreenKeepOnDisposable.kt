/*
 * Undoes a keep-screen-on request on a view once its Compose disposable effect is disposed.
 */
package com.renvero.remotecontrol.controller

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Releases [View.keepScreenOn] when disposed.
 */
class ScreenKeepOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
