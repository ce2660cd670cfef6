/*
 * Tracks whether the picture assembled from tile frames may have holes. accept returns true until
 * a full frame arrives, and again after any partial frame whose sequence number is not the
 * previous one plus 1 modulo 2^32. reset restores the starting state.
 */
package com.renvero.remotecontrol.controller;

public final class TileSequence {
    public static final int $stable = 8;
    private long last;
    private boolean holes;

    public TileSequence() {
        this.last = -1L;
        this.holes = true;
    }

    public final boolean accept(TileFrame frame) {
        frame.getClass();
        boolean reliable = false;
        if (this.last >= 0 && frame.getSeq() == ((this.last + 1) & 0xFFFFFFFFL)) {
            reliable = true;
        }
        if (frame.getFull()) {
            this.holes = false;
        } else if (!reliable) {
            this.holes = true;
        }
        this.last = frame.getSeq();
        return this.holes;
    }

    public final void reset() {
        this.last = -1L;
        this.holes = true;
    }
}
