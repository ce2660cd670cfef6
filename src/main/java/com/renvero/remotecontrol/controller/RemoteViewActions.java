package com.renvero.remotecontrol.controller;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.platform.SoftwareKeyboardController;

import kotlin.Unit;

/**
 * The small actions of the remote screen that {@link RemoteViewCall} runs: open and close a flag
 * such as the monitors menu, and show the soft keyboard.
 */
public final class RemoteViewActions {

    /**
     * Holds only static helpers, so no instances are made.
     */
    private RemoteViewActions() {
    }

    /** Sets the flag, e.g. opens the monitors menu. */
    public static Unit setFlag(MutableState<Boolean> state) {
        state.setValue(Boolean.TRUE);
        // Returns Unit.INSTANCE so each helper can stand in for a Kotlin function returning Unit.
        return Unit.INSTANCE;
    }

    /** Clears the flag, e.g. closes the monitors menu. */
    public static Unit clearFlag(MutableState<Boolean> state) {
        state.setValue(Boolean.FALSE);
        return Unit.INSTANCE;
    }

    /** Shows the soft keyboard; without a controller (no window yet) it does nothing. */
    public static Unit showKeyboard(SoftwareKeyboardController ime) {
        if (ime != null) {
            ime.show();
        }
        return Unit.INSTANCE;
    }
}
