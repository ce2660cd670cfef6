package com.renvero.remotecontrol.controller;

import unnamed.h90;
import unnamed.o60;
import unnamed.wu0;

public final class RemoteViewCall implements o60 {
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
                return RemoteViewKt$RemoteView$4$8$4$1.updateState((wu0) target);
            case 1:
                return RemoteViewKt$RemoteView$4$8$4$1.resetState((wu0) target);
            default:
                return RemoteViewKt$RemoteView$4$8$4$1.applyHandle((h90) target);
        }
    }
}
