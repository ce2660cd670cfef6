package com.renvero.remotecontrol.controller

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler of the remote screen: runs [remoteGestures] with the current trackpad
 * mode and accessors for the viewport, the trackpad cursor, pointer messages and haptics.
 */
internal class PointerGestureHandler(
    private val layout: FrameLayout,
    private val trackpadState: MutableState<Boolean>,
    private val viewportState: MutableState<Viewport>,
    private val screenState: MutableIntState,
    private val cursorState: MutableState<Offset>,
    private val pointerState: State<(String, Float, Float, String?) -> Unit>,
    private val haptics: HapticFeedback,
) : PointerInputEventHandler {

    /**
     * Runs the gesture loop with the trackpad mode read once per invocation.
     */
    override suspend fun PointerInputScope.invoke() {
        // Read once, so the handler must be restarted for a trackpad mode change to take effect.
        val useTrackpad = trackpadState.value

        remoteGestures(
            this, useTrackpad, layout,
            { viewportState.value },
            { viewport ->
                viewportState.value = viewport
                // Going back to the default viewport also clears the screen selection.
                if (viewport == Viewport()) {
                    // -1 marks no screen selected.
                    screenState.intValue = -1
                }
            },
            { cursorState.value },
            { cursorState.value = it },
            { kind, button -> pointerState.value(kind, cursorState.value.x, cursorState.value.y, button) },
            { haptics.performHapticFeedback(HapticFeedbackType.LongPress) },
        )
    }

}
