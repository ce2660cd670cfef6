/*
 * Checks H264Player's tag and parameter-set tests on raw byte arrays, then runs it against a
 * Robolectric MediaCodec decoder that records the last byte of each input. Every test frame is the
 * 4-byte "H264" tag followed by an H.264 NAL unit, and the last byte works as a frame id. The
 * decode test traces which frames reach a decoder as surfaces come and go.
 */
package com.renvero.remotecontrol.controller

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class H264PlayerTest {
    /**
     * Calls go through the companion, where the static helpers live.
     */
    private val h264: H264Player.Companion = H264Player.Companion
    /**
     * Lets byte literals above 0x7F be written as Ints.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    private val tag = "H264".toByteArray()

    @Test
    fun recognisesTagAndParameterSets() {
        // The bare 4-byte tag is refused, so at least one byte must follow it.
        assertTrue(h264.isH264(tag + bytes(0)))
        assertFalse(h264.isH264(tag))
        assertFalse(h264.isH264("H265".toByteArray() + bytes(0)))
        val tail = bytes(0x42, 0, 0)
        // Offset 4 skips the tag; both the 4-byte and the 3-byte start code are accepted before an
        // SPS header.
        assertTrue(h264.startsWithParameterSet(tag + bytes(0, 0, 0, 1, 0x67) + tail, 4))
        assertTrue(h264.startsWithParameterSet(tag + bytes(0, 0, 1, 0x67) + tail, 4))
        // An access unit delimiter decides nothing; the SPS after it does.
        assertTrue(h264.startsWithParameterSet(tag + bytes(0, 0, 0, 1, 0x09, 0xF0, 0, 0, 1, 0x67) + tail, 4))
        // 0x65 is a coded slice, not a parameter set, so the answer is false even though an SPS
        // follows it.
        assertFalse(h264.startsWithParameterSet(tag + bytes(0, 0, 0, 1, 0x65, 0, 0, 1, 0x67) + tail, 4))
        // A start code must begin exactly at the offset; one shifted by a leading 1 does not
        // count.
        assertFalse(h264.startsWithParameterSet(tag + bytes(1, 0, 0, 1, 0x67) + tail, 4))
    }

    @Test
    fun replaysFromLastKeyframe() {
        val decoded = mutableListOf<Int>()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    val b = ByteArray(input.remaining()).also { input.get(it) }
                    // Each fed frame is 10 bytes (tag plus 6), so 6 here shows the decoder
                    // receives it without the tag.
                    assertEquals(6, b.size) // the tag is stripped
                    decoded += b.last().toInt()
                }
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    // Crop bounds are inclusive, so 0..799 and 0..599 give the 800x600 picture
                    // checked at the end.
                    mapOf("crop-left" to 0, "crop-right" to 799, "crop-top" to 0, "crop-bottom" to 599)
                        .forEach { (k, v) -> format.setInteger(k, v) }
                }
            }))
        val sizes = mutableListOf<Pair<Int, Int>>()
        // The callback records each picture size the player reports.
        val player = H264Player { w: Int, h: Int -> sizes += w to h }
        fun key(id: Int) = player.feed(tag + bytes(0, 0, 0, 1, 0x67, id))
        fun delta(id: Int) = player.feed(tag + bytes(0, 0, 0, 1, 0x41, id))
        val surface = Surface(SurfaceTexture(false))

        delta(0) // no keyframe yet: dropped
        key(1)
        delta(2)
        assertTrue(decoded.isEmpty()) // held until a surface comes
        player.setSurface(surface)
        delta(3)
        key(4)
        player.setSurface(null)
        player.setSurface(surface) // a new decoder replays only the run since keyframe 4
        // Trace: 0 is dropped; 1 and 2 replay when the first surface arrives; 3 and 4 decode live;
        // the second decoder replays from keyframe 4 only.
        assertEquals(listOf(1, 2, 3, 4, 4), decoded)
        // A GOP longer than the held-frame cap goes on decoding past it.
        repeat(300) { delta(5) }
        // 5 frames before, plus 300 more, all decoded.
        assertEquals(305, decoded.size)
        assertEquals(800 to 600, sizes.first())
        player.release()
    }
}
