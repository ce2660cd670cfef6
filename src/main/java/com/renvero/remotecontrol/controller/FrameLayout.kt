package com.renvero.remotecontrol.controller

import kotlin.math.min

/**
 * Frame→view coordinate mapping and clamped zoom/pan.
 */
class FrameLayout(
    val viewW: Float,
    val viewH: Float,
    val frameW: Int,
    val frameH: Int,
) {
    /**
     * All four sizes must be positive, otherwise fit divides by zero. When this is false, the
     * mapping methods return null or hand back the viewport unchanged.
     */
    val valid get() = viewW > 0 && viewH > 0 && frameW > 0 && frameH > 0

    /** Uniform scale to fit the frame in view. */
    private val fit get() = min(viewW / frameW, viewH / frameH)

    /** Center-origin layout: the zoomed+panned frame's top-left in view px. */
    fun left(v: Viewport) = (viewW - frameW * fit * v.zoom) / 2 + v.panX
    fun top(v: Viewport) = (viewH - frameH * fit * v.zoom) / 2 + v.panY
    fun width(v: Viewport) = frameW * fit * v.zoom
    fun height(v: Viewport) = frameH * fit * v.zoom

    /** Map normalized [0,1] frame coords → view px. */
    fun toView(v: Viewport, fx: Float, fy: Float): Pair<Float, Float> =
        Pair(left(v) + fx * width(v), top(v) + fy * height(v))

    /** Map view px → normalized [0,1] frame coords, or null on the letterbox. */
    fun toNorm(v: Viewport, vx: Float, vy: Float): Pair<Float, Float>? {
        if (!valid) return null
        // Example: a 1000x500 view and a 1920x1080 frame give fit = min(0.521, 0.463) = 0.463. At
        // zoom 1 that is 889 px wide and left = 55.5, so vx 55.5 maps to nx 0.
        val nx = (vx - left(v)) / width(v)
        val ny = (vy - top(v)) / height(v)
        if (nx < 0f || nx > 1f || ny < 0f || ny > 1f) return null
        return Pair(nx, ny)
    }

    /**
     * Pan just enough that a normalized frame point lies at least [marginPx]
     * inside the view edges, without changing zoom.
     */
    fun reveal(v: Viewport, fx: Float, fy: Float, marginPx: Float): Viewport {
        if (!valid) return v
        val vx = toView(v, fx, fy).first
        val vy = toView(v, fx, fy).second
        // Capping the margin at half the view keeps the low and high bounds from crossing in small
        // views.
        val mx = minOf(marginPx, viewW / 2f)
        val my = minOf(marginPx, viewH / 2f)
        val dx = when {
            vx < mx -> mx - vx
            vx > viewW - mx -> viewW - mx - vx
            else -> 0f
        }
        val dy = when {
            vy < my -> my - vy
            vy > viewH - my -> viewH - my - vy
            else -> 0f
        }
        if (dx == 0f && dy == 0f) return v
        return clamp(v.copy(panX = v.panX + dx, panY = v.panY + dy))
    }

    /**
     * Clamps zoom to [MIN_ZOOM]..[MAX_ZOOM] and pan so the frame never leaves
     * a gap at the view edges once it is larger than the view.
     */
    fun clamp(v: Viewport): Viewport {
        val zoom = v.zoom.coerceIn(FrameLayout.MIN_ZOOM, FrameLayout.MAX_ZOOM)
        val c = v.copy(zoom = zoom)
        // At zoom 1 the frame fits inside the view, so the limit is 0 and pan is forced back to
        // center. A 2000 px wide frame in a 1000 px view allows a pan of ±500.
        val maxPanX = maxOf(0f, (width(c) - viewW) / 2)
        val maxPanY = maxOf(0f, (height(c) - viewH) / 2)
        // "+ 0f" turns a -0f pan into 0f
        return Viewport(
            zoom,
            v.panX.coerceIn(-maxPanX, maxPanX) + 0f, v.panY.coerceIn(-maxPanY, maxPanY) + 0f,
        )
    }

    /**
     * Fit a normalized region to the view: zoom so it fills the viewport
     * (within [MIN_ZOOM]..[MAX_ZOOM]) and center it. A degenerate rect
     * returns the default viewport.
     */
    fun fitRect(rect: NormRect): Viewport {
        // A zero-size rect would divide by zero in the zoom below.
        if (!valid || rect.width <= 0f || rect.height <= 0f) return Viewport()
        val zoom = minOf(
            viewW / (rect.width * frameW * fit),
            viewH / (rect.height * frameH * fit),
        ).coerceIn(MIN_ZOOM, MAX_ZOOM)
        val cx = (rect.left + rect.right) / 2
        val cy = (rect.top + rect.bottom) / 2
        val candidate = Viewport(zoom)
        // left() already adds the centering offset, so it is subtracted here. That leaves exactly
        // the pan that puts cx at the view's center.
        val panX = viewW / 2 - cx * width(candidate) - (viewW - width(candidate)) / 2
        val panY = viewH / 2 - cy * height(candidate) - (viewH - height(candidate)) / 2
        return clamp(Viewport(zoom, panX, panY))
    }

    /**
     * Scale by [factor] about a focal point so the frame point under
     * (focalX, focalY) stays there, then shift by ([panDx], [panDy]) and clamp.
     */
    fun zoomAt(
        v: Viewport,
        factor: Float,
        focalX: Float,
        focalY: Float,
        panDx: Float = 0f,
        panDy: Float = 0f,
    ): Viewport {
        if (!valid) return v
        // The focal point is normalized against the old viewport before zoom changes, so the same
        // frame point can be re-anchored under the focal point.
        val nx = (focalX - left(v)) / width(v)
        val ny = (focalY - top(v)) / height(v)
        val z = v.copy(zoom = (v.zoom * factor).coerceIn(MIN_ZOOM, MAX_ZOOM))
        return clamp(
            Viewport(
                z.zoom,
                focalX - width(z) * nx - (viewW - width(z)) / 2 + panDx,
                focalY - height(z) * ny - (viewH - height(z)) / 2 + panDy,
            )
        )
    }

    companion object {
        const val MIN_ZOOM = 1f

        /** Zoom ceiling; 1× is the fitted frame. */
        const val MAX_ZOOM = 8f
    }
}
