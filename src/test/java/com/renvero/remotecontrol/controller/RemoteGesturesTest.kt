/*
 * Drives PointerGestureHandler with synthetic touches on a 300dp square view over an 800x600
 * frame. Each pointer callback is recorded as a formatted string. Viewport, screen and cursor live
 * in Compose state that the test reads after each gesture. The frame fits the view's width, so it
 * covers the middle 75% of the height and leaves 12.5% bands above and below. A 1000 ms clock
 * advance after each gesture lets the handler's timing settle before the test checks its output.
 */
package com.renvero.remotecontrol.controller

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** remoteGestures through PointerGestureHandler on a square view over an 800x600 frame. */
@RunWith(RobolectricTestRunner::class)
class RemoteGesturesTest {
    private val compose = createComposeRule()

    /**
     * createComposeRule hosts its content in a ComponentActivity, which Robolectric's package
     * manager must know before the compose rule starts it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * Pointer calls are logged as kind, x, y and button, with two decimals.
     */
    private val sent = mutableListOf<String>()
    private var haptics = 0
    private val trackpad = mutableStateOf(false)
    private val viewport = mutableStateOf(Viewport())
    private val screen = mutableIntStateOf(-1)
    private val cursor = mutableStateOf(Offset(0.5f, 0.5f))

    /**
     * Example: the view's scale is px/800, so the frame is 0.75 of the view's height, with its top
     * at 0.125.
     */
    private fun view() = compose.run {
        setContent {
            val px = with(LocalDensity.current) { 300.dp.toPx() }
            val layout = FrameLayout(px, px, 800, 600)
            val pointer = rememberUpdatedState<(String, Float, Float, String?) -> Unit> { k, x, y, b ->
                sent += "%s %.2f %.2f %s".format(k, x, y, b)
            }
            val haptic = object : HapticFeedback {
                override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) { haptics++ }
            }
            val handler = PointerGestureHandler(layout, trackpad, viewport, screen, cursor, pointer, haptic)
            // Keyed on trackpad.value, so switching modes restarts the gesture handling.
            Box(Modifier.size(300.dp).testTag("view").pointerInput(layout, trackpad.value, handler))
        }
        onNodeWithTag("view")
    }

    @Test
    fun tapsClickWhereTouchedAndPinchZoomsUntilDoubleTap() {
        val view = view()
        view.performTouchInput { click(Offset(width * 0.5f, height * 0.5f)) }
        // y 0.05 lies in the top band outside the frame, so this tap sends nothing.
        view.performTouchInput { click(Offset(width * 0.5f, height * 0.05f)) } // letterbox
        // Frame y = (0.3125 - 0.125) / 0.75 = 0.25; a long press gives a right click there and one
        // haptic.
        view.performTouchInput { longClick(Offset(width * 0.25f, height * 0.3125f)) }
        compose.mainClock.advanceTimeBy(1000)
        assertEquals(listOf("click 0.50 0.50 left", "click 0.25 0.25 right"), sent)
        assertEquals(1, haptics)

        sent.clear()
        // The fingers spread from 40 px apart to 300 px apart, zooming the viewport without
        // sending any pointer events.
        view.performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(150f, 0f), center + Offset(20f, 0f), center + Offset(150f, 0f), 400) }
        compose.mainClock.advanceTimeBy(1000)
        assertTrue(viewport.value.zoom > 2f && sent.isEmpty())
        // The double tap must reset the screen as well as the zoom.
        screen.intValue = 1
        view.performTouchInput { doubleClick(center) }
        compose.mainClock.advanceTimeBy(1000)
        assertEquals(Viewport() to -1, viewport.value to screen.intValue)
    }

    @Test
    fun trackpadDragMovesTheCursorAndTapsClickThere() {
        trackpad.value = true
        val view = view()
        // Drags 0.25 of the view's width; the frame is as wide as the view, so the cursor moves
        // from 0.5 to 0.75.
        view.performTouchInput { swipe(Offset(width * 0.3f, height * 0.5f), Offset(width * 0.55f, height * 0.6f), 300) }
        // In trackpad mode a tap clicks at the cursor, not at the touched corner.
        view.performTouchInput { click(Offset(10f, 10f)) }
        compose.mainClock.advanceTimeBy(1000)
        assertEquals(0.75f, cursor.value.x, 0.01f)
        assertTrue(sent.first().startsWith("move") && sent.last().startsWith("click 0.75"))
    }
}
