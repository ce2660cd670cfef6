/*
 * Tests OperatorAccount against an in-memory FakeApi, a HostBook over a string, and a SessionStore
 * whose seal and open do nothing. Local secrets get an "L:" prefix so the tests can tell local
 * sealing apart, and account secrets use a SHA-256 key of email and password. The clock is a
 * variable, which lets the refresh throttle be tested. Each test signs in first and then flips
 * FakeApi fields to make the server refuse, fail, stall or end the session.
 */
package com.renvero.remotecontrol.controller

import com.renvero.remotecontrol.core.AccountApi
import com.renvero.remotecontrol.core.SavedHost
import com.renvero.remotecontrol.core.SessionCheck
import com.renvero.remotecontrol.core.SessionStatus
import com.renvero.remotecontrol.core.StaffLogin
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OperatorAccountTest {
    /**
     * Its var fields steer each reply, and remote holds the hosts saved on the server.
     */
    private class FakeApi : AccountApi {
        override var token: String? = null
        /**
         * A successful login also sets the token; setting this to null makes login fail.
         */
        var login: StaffLogin? = StaffLogin("t1", "Ann", "admin")
        var unreachable = false
        var me = SessionStatus(SessionCheck.Confirmed, "Ann", "admin")
        var deleteOk = true
        var changeFailure: String? = null
        /**
         * When set, savedHosts suspends until the gate completes, which holds a pull in the middle
         * of its request.
         */
        var gate: CompletableDeferred<Unit>? = null
        val remote = linkedMapOf<String, SavedHost>()

        override suspend fun login(email: String, password: String, remember: Boolean): StaffLogin? {
            if (unreachable) throw IOException("down")
            return login?.also { token = it.token }
        }
        override suspend fun logout(token: String) = true
        override suspend fun me() = me
        override suspend fun saveHost(host: SavedHost): Boolean { remote[host.hostId] = host; return true }
        /**
         * The host is removed only when the delete is reported as done.
         */
        override suspend fun deleteHost(hostId: String) = deleteOk.also { if (it) remote.remove(hostId) }
        override suspend fun savedHosts(): List<SavedHost>? { gate?.await(); return remote.values.toList() }
        /**
         * Returns the failure message; null means the change worked.
         */
        override suspend fun changePassword(oldPassword: String, newPassword: String) = changeFailure
    }

    private val api = FakeApi()
    private var bookJson: String? = null
    private val book = HostBook({ bookJson }, { bookJson = it })
    private var sessionBlob: String? = null
    private var now = 0L
    /**
     * The key derivation matches key() below, so the tests can open what the account pushed.
     */
    private val account = OperatorAccount(
        api, book,
        SessionStore({ sessionBlob }, { s: String? -> sessionBlob = s }, { s: String -> s }, { s: String -> s }),
        sealLocal = { "L:$it" }, openLocal = { it.removePrefix("L:") },
        deriveKey = { e, p -> key(e, p) }, clock = { now },
    )

    private fun key(email: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest("$email|$password".toByteArray())

    /**
     * signIn returns null on success and the message to show otherwise.
     */
    private suspend fun signIn() = assertNull(account.signIn("a@b.c", "pw"))

    @Test
    fun signInUnreachable() = runBlocking {
        api.unreachable = true
        assertEquals("Sign-in failed — could not reach the server.", account.signIn("a@b.c", "pw"))
        assertFalse(account.signedIn)
    }

    @Test
    fun staleReplyIsDropped() = runBlocking {
        signIn()
        api.remote["111"] = SavedHost("111", "Remote", null)
        api.gate = CompletableDeferred()
        val pull = launch { assertFalse(account.pull()) }
        // runBlocking runs on one thread, so yield lets the launched pull run until it suspends on
        // the gate.
        yield() // pull now waits inside savedHosts()
        account.signOutLocal()
        api.gate!!.complete(Unit)
        pull.join()
        // The reply came after sign-out, so pull returns false and writes nothing.
        assertNull(book.find("111"))
    }

    @Test
    fun pullMergesAndPropagatesDeletion() = runBlocking {
        val k = key("a@b.c", "pw")
        book.save("444", "Mine", "L:minepw", 0)
        // Synced but missing from the server, so the pull removes it.
        book.save("555", "Gone", null, 0, synced = true)
        signIn()
        api.remote["222"] = SavedHost("222", "Office", AccountCipher.INSTANCE.seal(k, "hostpw"))
        assertTrue(account.pull())
        // 555 is gone, local 444 is kept first, and the server's 222 is added.
        assertEquals(listOf("444", "222"), book.saved.map { it.hostId })
        val office = book.find("222")!!
        // The server secret is opened with the account key and stored again under local sealing.
        assertEquals(HostEntry("222", "Office", true, "L:hostpw", office.lastUsed, synced = true), office)
        assertTrue(book.find("444")!!.synced)
        // The unsynced local host was pushed, with its secret sealed under the account key.
        assertEquals("minepw", AccountCipher.INSTANCE.open(k, api.remote["444"]!!.secret!!))
    }

    @Test
    fun refreshIsThrottledAndPushedSecretsAreSealed() = runBlocking {
        signIn()
        assertTrue(account.refresh())
        now += 29_000
        // 29 s after the last refresh it is refused, and at 31 s it runs; the window lies between
        // the two.
        assertFalse(account.refresh())
        now += 2_000
        assertTrue(account.refresh())

        // The ID is stored digits-only, as the lookup under "123456" shows.
        account.hostConnected("123 456", "hostpw", "Desk")
        val pushed = api.remote["123456"]!!.secret!!
        assertNotEquals("hostpw", pushed)
        assertEquals("hostpw", AccountCipher.INSTANCE.open(key("a@b.c", "pw"), pushed))
    }

    @Test
    fun forgetRefusedVersusSessionEnded() = runBlocking {
        signIn()
        book.save("777", "Synced", null, 0, synced = true)
        api.deleteOk = false
        // The delete is refused while the session is still good.
        val message = account.forget(book.find("777")!!)
        assertTrue(message!!.startsWith("Could not remove Synced"))
        assertTrue(book.find("777") != null && account.signedIn)

        var ended = false
        account.onSessionEnded = { ended = true }
        api.me = SessionStatus(SessionCheck.Ended)
        // With the delete still refused, a session check that reports Ended makes forget return
        // null, call onSessionEnded and clear the stored session.
        assertNull(account.forget(book.find("777")!!))
        assertTrue(ended && !account.signedIn && sessionBlob == null)
    }

    @Test
    fun changePassword() = runBlocking {
        signIn()
        api.changeFailure = "Too short."
        assertEquals(PasswordChange(false, true, "Too short."), account.changePassword("pw", "x"))
        api.changeFailure = null
        // The server accepts the change, but the sign-in that follows with the new password fails.
        api.login = null // the re-login with the new password fails
        assertEquals(
            PasswordChange(true, false, "Password changed. Sign in again with the new one."),
            account.changePassword("pw", "new-pw"),
        )
        assertFalse(account.signedIn)
    }
}
