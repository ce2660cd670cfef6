/*
 * Builds binary tile frames by hand and checks two things. TileFrame.parse reads a little-endian
 * header and rect table and gives null for out-of-bounds or truncated input. TileSequence.accept
 * follows sequence numbers across gaps and full frames.
 */
package com.renvero.remotecontrol.controller

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TileFrameTest {
    private val parser: TileFrame.Companion = TileFrame.Companion

    /** Rects as x, y, w, h, declared payload length; [actual] payload bytes are appended per rect. */
    private fun frame(w: Int, h: Int, vararg rects: IntArray, actual: Int? = null, count: Int = rects.size): ByteArray {
        // Layout: magic, 32-bit sequence, 16-bit width and height, a flag byte, and a 16-bit rect
        // count (15 bytes). Then each rect has four 16-bit values, a 32-bit length and its
        // payload.
        val b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN)
        b.put("JKT1".toByteArray()).putInt(0xF1020304.toInt()).putShort(w.toShort()).putShort(h.toShort())
            .put(1).putShort(count.toShort())
        for (r in rects) {
            r.take(4).forEach { b.putShort(it.toShort()) }
            b.putInt(r[4]).put(ByteArray(actual ?: r[4]) { 7 })
        }
        return b.array().copyOf(b.position())
    }

    @Test
    fun parsesHeaderAndRects() {
        val f = parser.parse(frame(1920, 1080, intArrayOf(0, 0, 16, 16, 3), intArrayOf(1900, 1070, 20, 10, 2)))!!
        assertEquals(listOf(0xF1020304L, 1920, 1080, true), listOf(f.seq, f.width, f.height, f.full))
        // The first offset is 15 header bytes plus a 12-byte rect entry, giving 27. The second is
        // 27 + 3 payload bytes + 12, giving 42.
        assertEquals(
            listOf(listOf(0, 0, 16, 16, 27, 3), listOf(1900, 1070, 20, 10, 42, 2)),
            f.rects.map { listOf(it.x, it.y, it.width, it.height, it.offset, it.length) },
        )
    }

    @Test
    fun rejectsMalformed() {
        assertNull(parser.parse(frame(1920, 1080, intArrayOf(1900, 0, 40, 10, 1))))
        assertNull(parser.parse(frame(1920, 1080, intArrayOf(0, 1075, 10, 10, 1))))
        assertNull(parser.parse(frame(1920, 1080, intArrayOf(0, 0, 0, 10, 1))))
        assertNull(parser.parse(frame(1920, 1080, count = 1)))
        assertNull(parser.parse(frame(1920, 1080, intArrayOf(0, 0, 10, 10, 5), actual = 4)))
        assertNull(parser.parse(frame(0, 1080)))
        assertNull(parser.parse(frame(1920, 0)))
        // copyOfRange(4, 15) keeps the other 11 header bytes, so only the magic differs.
        assertNull(parser.parse("JKT2".toByteArray() + frame(1, 1).copyOfRange(4, 15)))
    }

    @Test
    fun sequenceHoles() {
        val s = TileSequence()
        // True marks a delta with no usable base: the first frame (5), and after the gap from 7 to
        // 9 also 10. Full frames reset it, and 0 counts as following 0xFFFFFFFF.
        fun accept(seq: Long, full: Boolean = false) = s.accept(TileFrame(seq, 1, 1, full, emptyList()))
        assertTrue(accept(5))
        assertFalse(accept(6, full = true))
        assertFalse(accept(7))
        assertTrue(accept(9))
        assertTrue(accept(10))
        assertFalse(accept(0xFFFFFFFFL, full = true))
        assertFalse(accept(0))
    }
}
