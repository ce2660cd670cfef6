/*
 * Connects to the simulated host by Host ID through the running app and checks the host's side of
 * each action. Touches on the remote view, long presses, screen selection and keyboard input are
 * read back from the host's event log and typed text. Smooth mode uses a Robolectric AVC decoder
 * and a TextureView surface supplied by the test. keepScreenOn tracks the session, and the saved
 * named host comes back with its password.
 */
package com.renvero.remotecontrol.controller

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import android.view.TextureView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.renvero.stubs.SimulatedHost
import com.renvero.stubs.StandIns
import java.nio.ByteBuffer
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

/** A host reached by Host ID, driven from the remote view, and smooth video. */
@RunWith(RobolectricTestRunner::class)
class RemoteJobsTest {
    private val job = JobRule()

    @get:Rule
    val chain = job.chain

    /**
     * Polls the host's event log until some event starts with the given text.
     */
    private fun hostSaw(event: String) = job.waitFor { job.stand.host.events().any { it.startsWith(event) } }

    @Test
    fun hostIdConnectRefusesBadInputThenSavesANamedHost() {
        // A non-numeric ID is refused with a message, and the phase stays at Host ID.
        job.type("Host ID", "abc")
        job.tap("Connect")
        job.await("Enter the host's ID.")
        job.connect(password = "wrong")
        job.await("Wrong password")
        assertEquals(ControllerPhase.HostId, job.state.phase)

        job.connect(name = "Desk")
        job.waitFor { job.state.phase == ControllerPhase.Connected }
        assertEquals("Desk", job.state.connectingLabel)
        job.tap("Disconnect")
        // Clears the password so that the refill below can only come from the saved host.
        job.type("Password", "")
        job.tap("Desk")
        // Exactly one text field shows the stored password after the saved host is tapped.
        job.waitFor { job.compose.onAllNodes(hasSetTextAction() and hasText(StandIns.HOST_PASSWORD)).fetchSemanticsNodes().size == 1 }
        assertEquals("Desk", job.state.savedHosts.single().title)
    }

    @Test
    fun remoteViewShowsTheHostAndSendsPointerKeysAndMonitors() {
        job.connect()
        // Waits for both the full frame width and a bitmap, since either can come first.
        job.waitFor { job.state.frameW == SimulatedHost.WIDTH && job.state.frame != null }
        // Monitor 1's wallpaper is blue at its top.
        val pixel = job.state.frame!!.getPixel(10, 10)
        assertTrue(Color.alpha(pixel) == 255 && Color.blue(pixel) > Color.red(pixel))
        // Some view holds the screen on while connected; after Disconnect none does.
        assertTrue(job.views().any { it.keepScreenOn })
        // The picture fills the screen below the action rows, the frame centred in it.
        val top = job.button("Trackpad").fetchSemanticsNode().boundsInRoot.bottom
        val root = job.compose.onRoot()
        root.performTouchInput { click(Offset(centerX, (top + height) / 2)) }
        hostSaw("click left")
        root.performTouchInput { longClick(Offset(centerX, (top + height) / 2)) }
        hostSaw("click right")

        // Screen 2 fills the view: a tap on its centre lands on monitor 2's centre.
        job.waitFor { job.state.screens.size == 2 }
        job.tap("Screens")
        job.tap("Screen 2")
        root.performTouchInput { click(Offset(centerX, (top + height) / 2)) }
        job.waitFor {
            job.stand.host.events().any { e ->
                val (x, y) = Regex("click left (\\d+),(\\d+)").matchEntire(e)?.destructured ?: return@any false
                // 3·MONITOR_W/2 is the middle of a second monitor to the right of the first; 100
                // px of slack allows for rounding.
                abs(x.toInt() - 3 * SimulatedHost.MONITOR_W / 2) < 100 && abs(y.toInt() - SimulatedHost.MONITOR_H / 2) < 100
            }
        }

        job.tap("Keyboard")
        job.compose.onNode(hasText("Type here") and hasSetTextAction()).performTextInput("hi")
        job.tap("Enter")
        // Enter arrives as a newline after the typed text.
        job.waitFor { job.stand.host.typed().startsWith("hi\n") }
        job.tap("Disconnect")
        assertEquals(ControllerPhase.HostId, job.state.phase)
        assertFalse(job.views().any { it.keepScreenOn })
    }

    @Test
    fun smoothModeSwitchesToVideo() {
        // The device's decoder, reporting an 800x600 picture.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 20, 64,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {}
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    mapOf("crop-left" to 0, "crop-right" to 799, "crop-top" to 0, "crop-bottom" to 599)
                        .forEach { (k, v) -> format.setInteger(k, v) }
                }
            }))
        job.connect()
        job.waitFor { job.state.phase == ControllerPhase.Connected }
        job.tap("Smooth")
        // The switch waits for state.video, which only turns true once the app has moved to video.
        job.waitFor { job.state.video }
        // Robolectric's TextureView makes no texture: hand its listener one, as the device would.
        val texture = job.views().filterIsInstance<TextureView>().single()
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 800, 600)
        // The frame size now comes from the decoder's crop, not from the host's pictures.
        job.waitFor { job.state.frameW == 800 && job.state.frameH == 600 }
    }
}
