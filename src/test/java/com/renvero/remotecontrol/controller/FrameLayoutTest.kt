package com.renvero.remotecontrol.controller

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * Each FrameLayout here is a view width and height in px, then a frame width and height.
 */
class FrameLayoutTest {
    // A square frame in a 200x100 view: fit 1, letterboxed 50 px left and right.
    private val wide = FrameLayout(200f, 100f, 100, 100)

    private fun near(x: Float, y: Float, p: Pair<Float, Float>?) {
        assertEquals(x, p!!.first, 1e-3f)
        assertEquals(y, p.second, 1e-3f)
    }

    @Test
    fun clamp() {
        // Zoom is held between 1 and 8.
        assertEquals(1f, wide.clamp(Viewport(0.5f)).zoom)
        assertEquals(8f, wide.clamp(Viewport(20f)).zoom)
        // At zoom 1 the frame fits exactly, so any pan is taken back to 0.
        assertEquals(Viewport(1f, 0f, 0f), wide.clamp(Viewport(1f, 30f, -30f)))
        // 400x400 at zoom 4: pan limits (400-200)/2 and (400-100)/2.
        assertEquals(Viewport(4f, 100f, -150f), wide.clamp(Viewport(4f, 500f, -500f)))
    }

    @Test
    fun fitRect() {
        // Two monitors side by side in a square view: the right one fills it at 2x, centred.
        val layout = FrameLayout(100f, 100f, 200, 100)
        val v = layout.fitRect(NormRect(0.5f, 0f, 1f, 1f))
        assertEquals(2f, v.zoom)
        near(50f, 50f, layout.toView(v, 0.75f, 0.5f))
        near(0f, 0f, layout.toView(v, 0.5f, 0f))
        // A rect with no width gives the default viewport.
        assertEquals(Viewport(), layout.fitRect(NormRect(0.2f, 0.2f, 0.2f, 0.6f)))
    }

    @Test
    fun zoomAtKeepsFocalPoint() {
        // Fit 1 with a 50 px letterbox: view (80, 30) is frame ((80-50)/100, 30/100) = (0.3, 0.3),
        // and it stays there after zooming.
        val v = wide.zoomAt(Viewport(), 4f, 80f, 30f)
        assertEquals(4f, v.zoom)
        near(0.3f, 0.3f, wide.toNorm(v, 80f, 30f))
        // A factor of 100 stops at the zoom cap of 8.
        assertEquals(8f, wide.zoomAt(v, 100f, 80f, 30f).zoom)
    }

    @Test
    fun revealPansJustEnough() {
        val v = Viewport(4f) // 400x400 frame, left -100, top -150
        // The centre is already inside the 20 px margin, so the same instance comes back.
        assertSame(v, wide.reveal(v, 0.5f, 0.5f, 20f))
        // Frame x 0.1 sits at -100 + 40 = -60 px, off screen; the pan moves it just to the 20 px
        // margin.
        val moved = wide.reveal(v, 0.1f, 0.5f, 20f)
        near(20f, 50f, wide.toView(moved, 0.1f, 0.5f))
        assertEquals(0f, moved.panY)
    }
}
