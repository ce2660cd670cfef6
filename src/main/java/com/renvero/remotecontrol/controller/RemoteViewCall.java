package com.renvero.remotecontrol.controller;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.platform.SoftwareKeyboardController;
import kotlin.jvm.functions.Function0;

public final class RemoteViewCall implements Function0 {
    public final int kind;
    public final Object target;

    public RemoteViewCall(int i, Object target) {
        this.kind = i;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Object target = this.target;
        // Kind 0 updates, kind 1 resets, and any other kind applies the handle to the target.
        switch (kind) {
            case 0:
                return RemoteViewKt$RemoteView$4$8$4$1.updateState((MutableState) target);
            case 1:
                return RemoteViewKt$RemoteView$4$8$4$1.resetState((MutableState) target);
            default:
                return RemoteViewKt$RemoteView$4$8$4$1.applyHandle((SoftwareKeyboardController) target);
        }
    }
}
