/*
 * Packs one of three no-argument UI actions for the remote view into a Function0. kind chooses the
 * action and target holds the object it acts on.
 */
package com.renvero.remotecontrol.controller;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.platform.SoftwareKeyboardController;
import kotlin.jvm.functions.Function0;

public final class RemoteViewCall implements Function0 {
    public final int kind;
    /**
     * Must be a MutableState for kinds 0 and 1 and a SoftwareKeyboardController otherwise; a
     * mismatch throws ClassCastException only when invoked.
     */
    public final Object target;

    public RemoteViewCall(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // Kind 0 sets the flag, kind 1 clears it, and any other kind shows the soft keyboard.
        switch (kind) {
            case 0:
                return RemoteViewActions.setFlag((MutableState) target);
            case 1:
                return RemoteViewActions.clearFlag((MutableState) target);
            default:
                return RemoteViewActions.showKeyboard((SoftwareKeyboardController) target);
        }
    }
}
