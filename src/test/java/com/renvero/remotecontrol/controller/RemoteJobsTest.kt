package com.renvero.remotecontrol.controller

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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs J3, J4 and J5: a host reached by Host ID, driven from the remote view, and smooth video. */
@RunWith(RobolectricTestRunner::class)
class RemoteJobsTest {
    private val job = JobRule()

    @get:Rule
    val chain = job.chain

    private fun hostSaw(event: String) = job.waitFor { job.stand.host.events().any { it.startsWith(event) } }

    @Test
    fun hostIdConnectRefusesBadInputThenSavesANamedHost() {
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
        job.type("Password", "")
        job.tap("Desk")
        job.waitFor { job.compose.onAllNodes(hasSetTextAction() and hasText(StandIns.HOST_PASSWORD)).fetchSemanticsNodes().size == 1 }
        assertEquals("Desk", job.state.savedHosts.single().title)
    }

    @Test
    fun remoteViewShowsTheHostAndSendsPointerKeysAndMonitors() {
        job.connect()
        job.waitFor { job.state.frameW == SimulatedHost.WIDTH && job.state.frame != null }
        // The picture fills the screen below the action rows, the frame centred in it.
        val top = job.button("Trackpad").fetchSemanticsNode().boundsInRoot.bottom
        val root = job.compose.onRoot()
        root.performTouchInput { click(Offset(centerX, (top + height) / 2)) }
        hostSaw("click left")
        root.performTouchInput { longClick(Offset(centerX, (top + height) / 2)) }
        hostSaw("click right")

        job.tap("Keyboard")
        job.compose.onNode(hasText("Type here") and hasSetTextAction()).performTextInput("hi")
        job.tap("Enter")
        job.waitFor { job.stand.host.typed().startsWith("hi\n") }

        job.waitFor { job.state.screens.size == 2 }
        job.tap("Screens")
        job.tap("Screen 2")
        job.tap("Disconnect")
        assertEquals(ControllerPhase.HostId, job.state.phase)
    }

    @Test
    fun smoothModeSwitchesToVideo() {
        job.connect()
        job.waitFor { job.state.phase == ControllerPhase.Connected }
        job.tap("Smooth")
        job.waitFor { job.state.video }
        assertTrue(job.state.smooth)
    }
}
