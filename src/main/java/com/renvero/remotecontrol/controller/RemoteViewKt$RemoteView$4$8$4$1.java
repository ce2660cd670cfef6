package com.renvero.remotecontrol.controller;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.platform.SoftwareKeyboardController;

import kotlin.Unit;

/**
 * The small actions of the remote screen that {@link RemoteViewCall} runs: open and close a flag
 * such as the monitors menu, and show the soft keyboard.
 */
public final class RemoteViewKt$RemoteView$4$8$4$1 {

    private RemoteViewKt$RemoteView$4$8$4$1() {
    }

    /** Sets the flag, e.g. opens the monitors menu. */
    public static Unit updateState(MutableState<Boolean> state) {
        state.setValue(Boolean.TRUE);
        return Unit.INSTANCE;
    }

    /** Clears the flag, e.g. closes the monitors menu. */
    public static Unit resetState(MutableState<Boolean> state) {
        state.setValue(Boolean.FALSE);
        return Unit.INSTANCE;
    }

    /** Shows the soft keyboard; without a controller (no window yet) it does nothing. */
    public static Unit applyHandle(SoftwareKeyboardController ime) {
        if (ime != null) {
            ime.show();
        }
        return Unit.INSTANCE;
    }
}
