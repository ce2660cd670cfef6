package com.renvero.remotecontrol.controller;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;

/**
 * Decodes H.264 frames straight onto a {@link Surface}, with synchronous
 * MediaCodec.
 *
 * The stream has to be decoded from a keyframe, because a delta frame on its
 * own is garbage. So we hold the frames since the last one that opens with a
 * parameter set, and every time the decoder is brought up we replay that run
 * before moving on to the frames that follow.
 */
public final class H264Player {

    private static final String MIME = "video/avc";

    /** Timestamps (µs) are made up; MediaCodec just wants them increasing. */
    private static final long USEC_PER_FRAME = 100000L;

    /** How long a frame may wait for a free input buffer. */
    private static final long INPUT_WAIT_US = 50000L;

    private static final String LOG = "RenveroH264";

    /** Cap on held frames, for a stream with a long GOP. */
    private static final int MAX_HELD = 300;

    /** Length of the "H264" tag in front of each frame's bitstream. */
    private static final int TAG = 4;

    /** How far into a frame to look for its NAL unit headers. */
    private static final int SCAN_BYTES = 512;

    /* Crop keys as the decoder reports them in its output format. */
    private static final String KEY_CROP_LEFT = "crop-left";
    private static final String KEY_CROP_RIGHT = "crop-right";
    private static final String KEY_CROP_TOP = "crop-top";
    private static final String KEY_CROP_BOTTOM = "crop-bottom";

    public static final Companion Companion = new Companion();

    private Surface surface;
    private MediaCodec codec;

    /** Receives the visible video width and height. */
    private final Function2 onVideoSize;

    /** GOP back to the newest keyframe; everything before it is redundant. */
    private final ArrayDeque<byte[]> sinceKeyframe;

    private final MediaCodec.BufferInfo info;
    private long frameIndex;

    public H264Player(Function2 onVideoSize) {
        this.onVideoSize = onVideoSize;
        info = new MediaCodec.BufferInfo();
        sinceKeyframe = new ArrayDeque<>();
    }

    public final void setSurface(Surface surface) {
        if (surface == this.surface) return;
        // A codec is configured for one surface, so it has to be rebuilt.
        releaseCodec();
        this.surface = surface;
        if (surface != null) start();
    }

    public final void feed(byte[] payload) {
        if (!Companion.isH264(payload)) return; // handshake, or not h.264 at all

        if (Companion.startsWithParameterSet(payload, TAG)) {
            sinceKeyframe.clear();
        } else if (sinceKeyframe.isEmpty()) {
            return; // don't extend a GOP we never opened
        }

        // A long GOP would grow the held frames without limit: past the cap a frame goes to the
        // running decoder without being held.
        if (sinceKeyframe.size() < MAX_HELD) sinceKeyframe.addLast(payload);

        // Read once, because decode() may release the codec and null the field.
        MediaCodec current = codec;
        if (current == null) {
            // start() replays every held frame, including this one if appended just above, so it is
            // decoded exactly once. Appending after start() would lose it.
            start();
        } else {
            decode(current, payload);
        }
    }

    /** Drops the decoder, the surface and the held frames. */
    public final void release() {
        releaseCodec();
        surface = null;
        sinceKeyframe.clear();
    }

    private void start() {
        Surface surface = this.surface;
        // Does nothing without a surface, with a decoder already running, or with no keyframe
        // held.
        if (surface == null || codec != null || sinceKeyframe.isEmpty()) return;

        try {
            MediaCodec decoder = MediaCodec.createDecoderByType(MIME);
            // Held in the field at once, so releaseCodec() frees it if configure or start throws.
            codec = decoder;
            // The size here only seeds the decoder; the real one is read off the
            // output format in reportSize().
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
            decoder.configure(format, surface, null, 0);
            decoder.start();

            Log.d(LOG, "decoder started, replaying " + sinceKeyframe.size() + " frame(s)");

            // Replay the held frames so decoding begins at the keyframe.
            for (byte[] frame : CollectionsKt.toList(sinceKeyframe)) {
                // A failed frame may already have released the decoder.
                if (codec == null) return;
                decode(decoder, frame);
            }
        } catch (Exception e) {
            Log.w(LOG, "decoder could not start: " + e);
            releaseCodec();
        }
    }

    private void decode(MediaCodec decoder, byte[] payload) {
        try {
            int index = decoder.dequeueInputBuffer(INPUT_WAIT_US);
            if (index < 0) {
                // No free input buffer: drop the decoder rather than block;
                // the next frame rebuilds it from the held frames.
                releaseCodec();
                return;
            }
            ByteBuffer buffer = decoder.getInputBuffer(index);
            if (buffer == null) return;
            buffer.clear();
            // Only the bitstream goes in: a 1000-byte payload queues 996 bytes.
            buffer.put(payload, TAG, payload.length - TAG);
            // frameIndex is never reset, so timestamps keep rising across rebuilt decoders: frame
            // 3 gets 300000 µs.
            decoder.queueInputBuffer(index, 0, payload.length - TAG, frameIndex++ * USEC_PER_FRAME, 0);
            drain(decoder);
        } catch (Exception e) {
            // A failing frame drops the decoder; it is rebuilt on the next frame.
            releaseCodec();
        }
    }

    /** Hand any decoded frames to the surface and recycle the buffers. */
    private void drain(MediaCodec decoder) {
        while (true) {
            // A zero timeout keeps drain from blocking the caller of feed().
            int index = decoder.dequeueOutputBuffer(info, 0L);
            if (index >= 0) {
                decoder.releaseOutputBuffer(index, /* render = */ true);
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This is where the real frame size shows up, including any crop.
                reportSize(decoder.getOutputFormat());
            } else {
                // Came back empty; the next frame brings more.
                return;
            }
        }
    }

    /** Reports the visible frame size, using the crop rectangle when present. */
    private void reportSize(MediaFormat format) {
        boolean cropped =
                format.containsKey(KEY_CROP_RIGHT)
                        && format.containsKey(KEY_CROP_LEFT)
                        && format.containsKey(KEY_CROP_BOTTOM)
                        && format.containsKey(KEY_CROP_TOP);
        int width = cropped
                ? format.getInteger(KEY_CROP_RIGHT) - format.getInteger(KEY_CROP_LEFT) + 1
                : format.getInteger(MediaFormat.KEY_WIDTH);
        int height = cropped
                ? format.getInteger(KEY_CROP_BOTTOM) - format.getInteger(KEY_CROP_TOP) + 1
                : format.getInteger(MediaFormat.KEY_HEIGHT);
        // Zero or negative sizes are not passed on.
        if (width > 0 && height > 0) onVideoSize.invoke(width, height);
    }

    private void releaseCodec() {
        MediaCodec current = codec;
        if (current == null) return;
        // Cleared before stopping, so the replay loop in start() sees null and stops, and a second
        // call returns early.
        codec = null;
        try {
            current.stop();
        } catch (Exception e) {
            // already stopped or broken
        }
        try {
            current.release();
        } catch (Exception e) {
            // already released
        }
    }

    public static final class Companion {
        private Companion() {}

        public final boolean isH264(byte[] payload) {
            // 4 bytes of tag, then the bitstream. A payload that's only the tag is
            // not video.
            return payload.length > TAG
                    && payload[0] == 'H'
                    && payload[1] == '2'
                    && payload[2] == '6'
                    && payload[3] == '4';
        }

        /**
         * Whether the frame at {@code offset} starts with a start code and, before
         * any slice (NAL type 1 or 5), carries an SPS (NAL type 7).
         */
        public final boolean startsWithParameterSet(byte[] payload, int offset) {
            // Needs four bytes from offset: with offset 4, payloads shorter than 8 bytes fail.
            if (offset + 3 >= payload.length) return false;
            // Accepts a three-byte start code (00 00 01) or a four-byte one (00 00 00 01).
            if (payload[offset] != 0
                    || payload[offset + 1] != 0
                    || (payload[offset + 2] != 1
                            && !(payload[offset + 2] == 0 && payload[offset + 3] == 1))) {
                return false;
            }
            // Scans at most 512 bytes and stops 3 before the end, so payload[i] after the jump
            // stays in bounds.
            int scanEnd = Math.min(payload.length - 3, offset + SCAN_BYTES);
            int i = offset;
            while (i < scanEnd) {
                if (payload[i] == 0 && payload[i + 1] == 0 && payload[i + 2] == 1) {
                    i += 3;
                    // The low five bits are the NAL type: a header byte 0x67 gives 7.
                    int nal = payload[i] & 0x1F;
                    if (nal == 1 || nal == 5) return false; // slice of a non-IDR / IDR
                    if (nal == 7) return true; // SPS
                    // Other types, such as SEI or access unit delimiters, decide nothing, so the
                    // scan goes on.
                    continue;
                }
                i++;
            }
            // No SPS in the scanned window means the frame does not open a new run.
            return false;
        }
    }
}
