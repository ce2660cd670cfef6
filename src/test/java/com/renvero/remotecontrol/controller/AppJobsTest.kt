/*
 * Drives the whole app through MainActivity's Compose UI against the server and host that JobRule
 * starts from StandIns, checking both what a user would see and what the server records. Each test
 * acts by tapping buttons and typing into labelled fields. It then polls with waitFor or await
 * until the screen or the view-model state catches up, because replies come in on other threads.
 * Update offers, token expiry and saved hosts are set up or read directly on the StandIns server,
 * so a test can check both ends of a job.
 */
package com.renvero.remotecontrol.controller

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.renvero.stubs.StandInServer.UpdateFault
import com.renvero.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Launch, update, sign-in, devices, account hosts and profile through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The rule owns the running StandIns, the activity rule and the helpers; every test goes
     * through it.
     */
    private val job = JobRule()

    @get:Rule
    val chain = job.chain

    @Test
    fun launchOpensHostIdTabAndEndsAnExpiredStoredSession() {
        assertEquals(ControllerPhase.HostId, job.state.phase)
        job.button("Connect").assertExists()
        job.signIn()
        job.waitFor { job.state.email == StandIns.STAFF_EMAIL }
        // Only the server forgets the token; the session stored on the device is left as it is.
        job.stand.server.expireAllTokens()
        // A new launch resumes the stored session at once, then the server's 401 ends it.
        val relaunched = ControllerViewModel(ApplicationProvider.getApplicationContext())
        // The restored email shows at once, before the server has answered.
        assertEquals(StandIns.STAFF_EMAIL, relaunched.state.value.email)
        job.waitFor { relaunched.state.value.signInNote == OperatorAccount.SESSION_ENDED_NOTE }
        assertEquals("", relaunched.state.value.email)
    }

    @Test
    fun updatePromptInstallsACheckedBuildAndClosesOnABadOne() {
        val server = job.stand.server
        server.offerUpdate("controller", "9.9.9", false, UpdateFault.NONE)
        // The offer is made on the server first, and the recreated activity then brings up the
        // prompt that the test waits for.
        job.compose.activityRule.scenario.recreate()
        job.await("Update available")
        job.tap("Later")
        job.waitFor { !job.shows("Update available") }

        job.compose.activityRule.scenario.recreate()
        job.await("Update available")
        job.tap("Update")
        // Waits until the activity has recorded some started activity, so that nextStartedActivity
        // below has one to read.
        job.waitFor { shadowOf(job.compose.activity).peekNextStartedActivity() != null }
        // Reading nextStartedActivity consumes it, so the null check further down only sees starts
        // made after this point.
        val install = shadowOf(job.compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)

        // A build whose checksum does not match must close the prompt without starting the
        // installer.
        server.offerUpdate("controller", "9.9.10", false, UpdateFault.BAD_CHECKSUM)
        job.compose.activityRule.scenario.recreate()
        job.await("Version 9.9.10", part = true)
        job.tap("Update")
        job.waitFor { !job.shows("Update available") }
        assertNull(shadowOf(job.compose.activity).nextStartedActivity)

        // The third argument is true here, and the prompt then offers no "Later", which is how the
        // mandatory case shows itself.
        server.offerUpdate("controller", "9.9.11", true, UpdateFault.FAILED_DOWNLOAD)
        job.compose.activityRule.scenario.recreate()
        job.await("Version 9.9.11", part = true)
        assertFalse(job.shows("Later"))
        // A mandatory update whose download fails stays on screen, ready to try again.
        job.tap("Update")
        // After the failed download, the test waits for the Update button to be back before
        // checking that the prompt is still up.
        job.await("Update")
        assertTrue(job.shows("Update available"))
    }

    @Test
    fun signInRefusesAWrongPasswordThenSignsInAndOut() {
        // signIn taps the Devices tab first, so the error and the later Refresh button both show
        // on that tab.
        job.signIn(password = "wrong")
        job.await("Sign-in failed — check your credentials.")
        job.signIn()
        job.await("Refresh")
        job.tap("Profile")
        job.await(StandIns.STAFF_NAME)
        job.tap("Sign out")
        job.await("Sign in")
    }

    @Test
    fun devicesListTheEnrolledHostAndConnectToIt() {
        job.signIn()
        // The row text joins status, client name and OS, so a partial match on that run of text is
        // enough.
        job.await("Online · ${StandIns.CLIENT_NAME} · Windows 11 Pro", part = true)
        // single() also fails the test unless exactly one device is listed.
        assertEquals(job.stand.host.deviceId(), job.state.devices.single().id)
        job.tap(StandIns.HOST_NAME)
        job.waitFor { job.state.phase == ControllerPhase.Connected }
        // The host goes away: the link ends on the Devices tab, and Refresh shows it offline.
        job.stand.host.close()
        // Closing the host drops the link, and the phase falls back to Devices rather than to Host
        // ID.
        job.waitFor { job.state.phase == ControllerPhase.Devices }
        job.tap("Refresh")
        job.await("Offline", part = true)
    }

    @Test
    fun savedHostFollowsTheAccountAndForgettingDeletesIt() {
        job.signIn()
        job.await("Refresh")
        // This test connects from the Host ID tab while signed in, so the named host is saved
        // under the account.
        job.tap("Host ID")
        job.connect(name = "Desk")
        job.waitFor { job.state.phase == ControllerPhase.Connected }
        // Polls the server's saved hosts for the staff email until the push has arrived.
        job.waitFor { job.stand.server.savedHosts(StandIns.STAFF_EMAIL).containsKey(StandIns.HOST_ID) }
        job.tap("Disconnect")
        // The button's label is built from the name given at connect time.
        job.tap("Forget Desk")
        job.waitFor { job.stand.server.savedHosts(StandIns.STAFF_EMAIL).isEmpty() }
        job.waitFor { job.state.savedHosts.isEmpty() }
    }

    @Test
    fun profileChangesPhotoAndPassword() {
        job.signIn(tab = "Profile")
        job.await(StandIns.STAFF_NAME)
        // No current password is typed, so the mismatch of the two new entries is what gets
        // reported.
        job.type("New password", "n1")
        job.type("New password again", "n2")
        job.tap("Change password")
        job.await("The new passwords do not match.")

        val photo = File.createTempFile("photo", ".png")
        // Writes a 300x200 PNG to the temporary file; the test hands this file to the app as the
        // chosen photo.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo.outputStream())
        job.tap("Change photo")
        // The activity started for a result is the photo picker, and its intent is needed to
        // deliver the result back.
        val picker = shadowOf(job.compose.activity).nextStartedActivityForResult
        shadowOf(job.compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        job.await("Photo updated.")
        // The message can show before the avatar lands in state, so the test waits for the avatar
        // separately.
        job.waitFor { job.state.avatar != null }
        job.tap("Remove photo")
        job.await("Photo removed.")
        assertNull(job.state.avatar)

        job.type("Current password", StandIns.STAFF_PASSWORD)
        job.type("New password", "new secret 2")
        job.type("New password again", "new secret 2")
        job.tap("Change password")
        job.await("Password changed.")
    }
}
