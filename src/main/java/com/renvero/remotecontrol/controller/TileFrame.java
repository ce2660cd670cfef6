/*
 * Decodes a binary screen-update frame into a TileFrame without copying pixels. Companion.parse
 * checks four fixed signature bytes and reads a 15-byte little-endian header holding the sequence,
 * width, height, flags and rectangle count. It then walks count rectangle records, each a 12-byte
 * header followed by its payload. Each Rect keeps the offset and length of its payload inside the
 * original array, so that array must be kept to read the data.
 */
package com.renvero.remotecontrol.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * A decoded tile frame: sequence number, frame size, full-frame flag and the
 * rectangles with the offsets of their payloads inside the frame bytes.
 */
public final class TileFrame {
    public static final Companion Companion = new Companion();
    private static final int HEADER = 15;
    private static final int RECT_HEADER = 12;
    public static final int $stable = 8;
    private final long seq;
    private final int width;
    private final int height;
    private final boolean full;
    private final List<Rect> rects;

    public TileFrame(long seq, int width, int height, boolean full, List<Rect> rects) {
        rects.getClass();
        this.seq = seq;
        this.width = width;
        this.height = height;
        this.full = full;
        this.rects = rects;
    }

    public static final class Rect {
        public static final int $stable = 0;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final int offset;
        private final int length;

        public Rect(int x, int y, int width, int height, int offset, int length) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.offset = offset;
            this.length = length;
        }

        public final int getX() {
            return x;
        }

        public final int getY() {
            return y;
        }

        public final int getWidth() {
            return width;
        }

        public final int getHeight() {
            return height;
        }

        public final int getOffset() {
            return offset;
        }

        public final int getLength() {
            return length;
        }
    }

    public final boolean getFull() {
        return this.full;
    }

    public final int getHeight() {
        return this.height;
    }

    public final List<Rect> getRects() {
        return this.rects;
    }

    public final long getSeq() {
        return this.seq;
    }

    public final int getWidth() {
        return this.width;
    }

    public static final class Companion {
        public final boolean isTileFrame(byte[] frame) {
            frame.getClass();
            // Only the length and the signature are checked here; the header fields are validated
            // in parse.
            return frame.length >= TileFrame.HEADER && frame[0] == 74 && frame[1] == 75 && frame[2] == 84 && frame[3] == 49;
        }

        public final TileFrame parse(byte[] frame) {
            frame.getClass();
            if (!isTileFrame(frame)) {
                return null;
            }
            long seq = readU32(frame, 4);
            int width = readU16(frame, 8);
            int height = readU16(frame, 10);
            // Only bit 0 of the flags byte is used, as the full-frame marker, and the other bits
            // are ignored.
            boolean full = (frame[12] & 1) != 0;
            int count = readU16(frame, 13);
            // A zero-sized frame is rejected, but a count of 0 is accepted and gives an empty rect
            // list.
            if (width == 0 || height == 0) {
                return null;
            }
            ArrayList rects = new ArrayList(count);
            int offset = TileFrame.HEADER;
            int parsed = 0;
            while (parsed < count) {
                // Each record needs its full 12-byte header before any field is read, so a
                // truncated frame returns null instead of throwing.
                if (frame.length - offset < TileFrame.RECT_HEADER) return null;
                int x = readU16(frame, offset);
                int y = readU16(frame, offset + 2);
                int w = readU16(frame, offset + 4);
                int h = readU16(frame, offset + 6);
                long len = readU32(frame, offset + 8);
                int dataStart = offset + TileFrame.RECT_HEADER;
                // Each tile must be non-empty and lie inside the frame, and its payload must fit
                // in the remaining bytes. For a 100-byte payload starting at offset 27, the next
                // record starts at 127.
                if (w == 0 || h == 0 || x + w > width || y + h > height) return null;
                if (len > frame.length - dataStart) return null;
                rects.add(new Rect(x, y, w, h, dataStart, (int) len));
                offset = dataStart + ((int) len);
                parsed++;
            }
            // Bytes after the last record are not checked and are ignored.
            return new TileFrame(seq, width, height, full, rects);
        }

        private final int readU16(byte[] frame, int at) {
            // Reads little-endian, so bytes 0x34, 0x12 read as 0x1234.
            return (frame[at] & 0xFF) | ((frame[at + 1] & 0xFF) << 8);
        }

        private final long readU32(byte[] frame, int at) {
            long low = readU16(frame, at);
            // Combines two 16-bit halves into an unsigned 32-bit value held in a long, so the
            // result is never negative.
            return (long) readU16(frame, at + 2) << 16 | low;
        }

        private Companion() {
        }
    }
}
