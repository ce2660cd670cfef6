package com.renvero.remotecontrol.controller;

import unnamed.d70;
import unnamed.dp;

public final class HomeScreenCall implements d70 {
    public final Destination destination;
    public final int kind;

    public HomeScreenCall(Destination destination, int i) {
        this.kind = i;
        this.destination = destination;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int kind = this.kind;
        Destination destination = this.destination;
        dp composer = (dp) composerArg;
        int changed = (Integer) changedArg;
        // Kind 0 shows the destination content; any other kind shows its details.
        switch (kind) {
            case 0:
                return HomeScreensKt.destinationContent(destination, composer, changed);
            default:
                return HomeScreensKt.destinationDetails(destination, composer, changed);
        }
    }
}
