/*
 * Adapts a Compose content lambda slot to one of two HomeScreensKt renderers for a fixed
 * destination. invoke unpacks the Composer and the changed flags and picks the renderer by kind.
 */
package com.renvero.remotecontrol.controller;

import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class HomeScreenCall implements Function2 {
    public final Destination destination;
    public final int kind;

    public HomeScreenCall(Destination destination, int kind) {
        this.kind = kind;
        this.destination = destination;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int changed = (Integer) changedArg;
        // Kind 0 renders the destination's content, and every other value renders its details.
        switch (kind) {
            case 0:
                HomeScreensKt.destinationContent(destination, composer, changed);
                return Unit.INSTANCE;
            default:
                HomeScreensKt.destinationDetails(destination, composer, changed);
                return Unit.INSTANCE;
        }
    }
}
