package com.renvero.remotecontrol.controller

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/** How a touch turned out once it lifted, moved past the touch slop or a second finger landed. */
private enum class TouchKind { Tap, Drag, Pinch }

/**
 * Gesture loop of the remote screen, one touch sequence at a time: tap = left click, long press
 * = haptics and right click, one-finger drag = pan when zoomed (a drag on the host when fitted),
 * two fingers = pinch zoom and pan, double tap = back to the fitted [Viewport].
 *
 * In [trackpad] mode a drag moves the cursor relatively and clicks land at the cursor; otherwise
 * the touched point becomes the cursor first. [cursor] is in normalized frame coordinates and
 * [pointer] sends a message at it.
 */
internal suspend fun remoteGestures(
    scope: PointerInputScope,
    trackpad: Boolean,
    layout: FrameLayout,
    viewport: () -> Viewport,
    setViewport: (Viewport) -> Unit,
    cursor: () -> Offset,
    setCursor: (Offset) -> Unit,
    pointer: (kind: String, button: String?) -> Unit,
    haptic: () -> Unit,
) {
    val config = scope.viewConfiguration
    val doubleTapSlop = with(scope) { 100.dp.toPx() }
    val revealMargin = with(scope) { 48.dp.toPx() }
    // Up time and place of the last tap, for telling a double tap.
    var lastTapUp = Long.MIN_VALUE / 2
    var lastTapAt = Offset.Zero

    /** Puts the cursor under a view point; false on the letterbox (or before the first frame). */
    fun aim(at: Offset): Boolean {
        if (trackpad) return true
        val norm = layout.toNorm(viewport(), at.x, at.y) ?: return false
        setCursor(Offset(norm.first, norm.second))
        return true
    }

    scope.awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Null when the finger is still down, unmoved, after the long-press timeout.
        val touch = withTimeoutOrNull(config.longPressTimeoutMillis) {
            classify(down, config.touchSlop)
        }
        when (touch) {
            null -> {
                if (aim(down.position)) {
                    haptic()
                    pointer("click", "right")
                }
                drain()
            }
            TouchKind.Tap -> {
                if (aim(down.position)) pointer("click", "left")
                val double = down.uptimeMillis - lastTapUp <= config.doubleTapTimeoutMillis &&
                    (down.position - lastTapAt).getDistance() <= doubleTapSlop
                if (double) {
                    setViewport(Viewport())
                    // A third tap starts a new pair.
                    lastTapUp = Long.MIN_VALUE / 2
                } else {
                    lastTapUp = currentEvent.changes.first().uptimeMillis
                    lastTapAt = down.position
                }
            }
            TouchKind.Drag -> {
                var last = down.position
                val pan = !trackpad && viewport().zoom > FrameLayout.MIN_ZOOM
                // Fitted in direct mode the drag goes to the host as down, moves, up.
                val hostDrag = !trackpad && !pan && aim(down.position)
                if (hostDrag) pointer("down", "left")
                // The event that crossed the slop moves too.
                var event = currentEvent
                while (true) {
                    if (event.changes.count { it.pressed } > 1) {
                        if (hostDrag) pointer("up", "left")
                        pinch(event, layout, viewport, setViewport)
                        break
                    }
                    val change = event.changes.firstOrNull { it.id == down.id }
                    if (change == null || !change.pressed) {
                        if (hostDrag) pointer("up", "left")
                        break
                    }
                    val delta = change.position - last
                    last = change.position
                    change.consume()
                    when {
                        trackpad -> if (layout.valid) {
                            val now = viewport()
                            val c = cursor()
                            val x = (c.x + delta.x / layout.width(now)).coerceIn(0f, 1f)
                            val y = (c.y + delta.y / layout.height(now)).coerceIn(0f, 1f)
                            setCursor(Offset(x, y))
                            pointer("move", null)
                            setViewport(layout.reveal(now, x, y, revealMargin))
                        }
                        pan -> {
                            val v = viewport()
                            val moved = Viewport(v.zoom, v.panX + delta.x, v.panY + delta.y)
                            setViewport(layout.clamp(moved))
                        }
                        hostDrag -> if (aim(change.position)) pointer("move", null)
                    }
                    event = awaitPointerEvent()
                }
            }
            TouchKind.Pinch -> pinch(null, layout, viewport, setViewport)
        }
    }
}

/** Waits until the touch lifts, moves past [slop] or gets a second finger. */
private suspend fun AwaitPointerEventScope.classify(
    down: PointerInputChange,
    slop: Float,
): TouchKind {
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        if (pressed > 1) return TouchKind.Pinch
        val change = event.changes.firstOrNull { it.id == down.id }
        if (pressed == 0 || change == null || !change.pressed) return TouchKind.Tap
        if ((change.position - down.position).getDistance() > slop) return TouchKind.Drag
    }
}

/** Consumes the rest of the touch sequence until every finger is up. */
private suspend fun AwaitPointerEventScope.drain() {
    do {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    } while (event.changes.any { it.pressed })
}

/**
 * Zooms and pans with the fingers until all lift, starting with [first] when the pinch began
 * inside a drag. Scaling is about the previous centroid and the pan then carries that frame point
 * to the current one.
 */
private suspend fun AwaitPointerEventScope.pinch(
    first: PointerEvent?,
    layout: FrameLayout,
    viewport: () -> Viewport,
    setViewport: (Viewport) -> Unit,
) {
    var event = first ?: awaitPointerEvent()
    while (event.changes.any { it.pressed }) {
        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        val focal = event.calculateCentroid(useCurrent = false)
        if (focal != Offset.Unspecified && (zoom != 1f || pan != Offset.Zero)) {
            setViewport(layout.zoomAt(viewport(), zoom, focal.x, focal.y, pan.x, pan.y))
        }
        event.changes.forEach { it.consume() }
        event = awaitPointerEvent()
    }
}
