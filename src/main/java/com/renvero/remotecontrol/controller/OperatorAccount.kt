package com.renvero.remotecontrol.controller

import com.renvero.remotecontrol.core.AccountApi
import com.renvero.remotecontrol.core.SavedHost
import com.renvero.remotecontrol.core.SessionCheck
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Base64

/**
 * The staff account: the host book ([hosts]) that every connect records into
 * and every fetch merges, the resumable session, and its reconciliation with
 * the server.
 *
 * The staff password derives a key that seals each saved host's password
 * before it is sent to the server.
 *
 * Every server reply can arrive after the session changed, so each operation
 * captures the [epoch] it started under and drops the reply if the session
 * changed underneath it.
 */
class OperatorAccount(
    private val api: AccountApi,
    /** The host book every connect records into and every fetch merges. */
    val hosts: HostBook,
    private val session: SessionStore,
    /** Re-seal a just-dialed password for secure at-rest storage. */
    private val sealLocal: (String) -> String?,
    private val openLocal: (String) -> String?,
    private val deriveKey: suspend (String, String) -> ByteArray = AccountCipher.INSTANCE::deriveKey,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private var key: ByteArray? = null
    private var lastPull: Long? = null

    /** The signed-in member's display name, role and avatar. */
    var name = ""
        private set
    var email = ""
        private set
    var role = ""
        private set
    var avatarUrl: String? = null
        private set

    val signedIn: Boolean get() = key != null && api.token != null

    /**
     * Called only when the server reports this session gone, so the shell can
     * return to sign-in. [signOut] never fires this.
     */
    var onSessionEnded: () -> Unit = {}

    /**
     * Bumped by anything that supersedes a session — signing out, signing in
     * as someone else, or signing in as the same account again — so a request
     * that was in flight when that happened cannot write its stale answer into
     * the book of whatever session is current.
     */
    private var epoch = 0

    private val bookGate = Mutex()

    /**
     * Change the account password. On success the session is re-established
     * with the new password, the key re-derived and every synced host pushed
     * again; if that re-login fails the session ends.
     */
    suspend fun changePassword(old: String, new: String): PasswordChange {
        if (!signedIn) return PasswordChange(false, false, "Sign in first.")
        val failure = api.changePassword(old, new)
        if (failure != null) return PasswordChange(false, true, failure)

        // Every saved secret was sealed under the old key — log in again with
        // the new password, then re-push the book. If that re-login cannot
        // complete, the password has still changed server-side, so the session
        // ends and the member signs in again with the new password.
        val mail = email
        // Any failure here, network or refusal, ends the session below, because the old key can no
        // longer match the server-side password.
        val fresh = try { api.login(mail, new, remember = true) } catch (e: Exception) { null }
        if (fresh == null) {
            signOutLocal()
            return PasswordChange(true, false, "Password changed. Sign in again with the new one.")
        }
        val newKey = deriveKey(mail, new)
        key = newKey
        name = fresh.name
        role = fresh.role
        avatarUrl = fresh.avatarUrl
        // Bumped before persisting and pushing, so any request still in flight under the old key
        // discards its reply.
        epoch++
        persist()
        // Re-seals each synced row's local password under the new key; rows with no local password
        // are pushed with a null secret.
        for (row in hosts.saved.filter { it.synced }) push(row, newKey)
        return PasswordChange(true, true, "Password changed.")
    }

    /**
     * Check the standing session against the server. `null` when there was
     * nothing to verify; otherwise the server's own call — including
     * `Unreachable`, so a caller told to retry can. Epoch-guarded: a session
     * that changed underneath this check owns the truth, not its stale answer.
     */
    suspend fun confirm(): SessionCheck? {
        if (!signedIn) return null
        val start = epoch
        val reply = api.me()
        // The stale check is still returned to the caller, but it must not sign out or relabel the
        // session that replaced it.
        if (start != epoch) return reply.check
        when (reply.check) {
            SessionCheck.Ended -> { signOutLocal(); onSessionEnded() }
            // Freshen the label from the server.
            SessionCheck.Confirmed -> {
                name = reply.name
                role = reply.role
                avatarUrl = reply.avatarUrl
                persist()
            }
            SessionCheck.Unreachable -> Unit
        }
        return reply.check
    }

    /**
     * Forget [row]. Synced rows are removed from the account first and only
     * then from the device; if the server does not confirm the removal the row
     * is kept and a message is returned. A reply that lands after the session
     * changed does not touch the book that is current by then.
     */
    suspend fun forget(row: HostEntry): String? {
        if (!row.synced || !signedIn) {
            hosts.forget(row.hostId)
            return null
        }
        val start = epoch
        val removed: Boolean
        bookGate.withLock {
            removed = api.deleteHost(row.hostId)
            // A reply that lands after a sign-out or re-sign-in is dropped here, before it can
            // touch the book of the session now current.
            if (start != epoch) return null
            if (removed) hosts.forget(row.hostId)
        }
        if (!removed) {
            // A refusal caused by an ended session is reported as the session
            // ending, never as a delete failure.
            return if (confirm() == SessionCheck.Ended) {
                null
            } else {
                "Could not remove ${row.title} — the server did not confirm it. It is still on your account; try again."
            }
        }
        pull() // re-sync the book after the removal
        return null
    }

    /**
     * Record that [address] just connected: save it when a [title] is given,
     * note its use and fire [onConnected]. When signed in, a titled host is
     * also pushed to the account, followed by a pull.
     */
    suspend fun hostConnected(address: String, secret: String, title: String?, onConnected: () -> Unit = {}) {
        val id = HostBook.digits(address)
        // Addresses with no digits have no host id and are neither recorded nor pushed.
        if (id.isEmpty()) return
        val now = clock()
        if (title != null) {
            // The book keeps only the locally sealed form; the account copy is sealed separately
            // under the staff key when it is pushed below.
            val sealed = sealLocal(secret)
            hosts.save(id, title, sealed, now)
        }
        hosts.recordUse(id, now)
        onConnected()
        val k = key
        // An untitled connect only records use; it never reaches the server.
        if (title == null || k == null || !signedIn) return
        // Epoch-guarded: a reply from a superseded session must not mark a
        // row synced in the book that is current by then.
        val start = epoch
        bookGate.withLock {
            val accepted = api.saveHost(SavedHost(id, title.trim(), AccountCipher.INSTANCE.seal(k, secret)))
            if (start != epoch) return
            if (accepted) hosts.markSynced(id)
        }
        pull()
    }

    /** Sync-down: fetch the account's saved hosts and merge into the book. No-op when signed out. */
    suspend fun pull(): Boolean {
        val k = key ?: return false
        if (!signedIn) return false
        val start = epoch
        // Stamped before the request so that a failed or slow pull still throttles refresh for
        // PULL_EVERY_MS.
        lastPull = clock()
        // Held across the whole fetch-and-merge so a concurrent save or delete cannot interleave
        // with replaceSynced and lose its markSynced or forget.
        val remote = bookGate.withLock {
            val replied = api.savedHosts()
            if (start != epoch) return false
            replied?.let {
                val now = clock()
                for (host in it) {
                    val opened = host.secret?.let { AccountCipher.INSTANCE.open(k, it) }
                    // A secret we can open is re-sealed locally; otherwise the
                    // secret the device already holds is kept.
                    val stored = opened?.let(sealLocal) ?: hosts.find(host.hostId)?.secret
                    hosts.save(host.hostId, host.name, stored, now, synced = true)
                }
                // Remote deletion propagates by dropping synced rows the server
                // no longer reports — pending rows survive the drop and get
                // their turn immediately after.
                val remoteIds = it.map { host -> HostBook.digits(host.hostId) }.toSet()
                // Runs after the save loop, so the rows just saved count as synced and survive;
                // only synced rows absent from remoteIds are dropped.
                hosts.replaceSynced(remoteIds)
                // Push every unsynced row the server does not report yet.
                val unsynced = hosts.saved
                    .filter { !it.synced && it.hostId !in remoteIds }
                for (pending in unsynced) {
                    val accepted = push(pending, k)
                    // Checked after every push, since each push suspends and the session can
                    // change between rows; the remaining pending rows are left for the next pull.
                    if (start != epoch) return false
                    if (accepted) hosts.markSynced(pending.hostId)
                }
            }
            replied
        }
        // A missing reply may mean the session ended; re-check it once the
        // gate has been released.
        if (remote == null) confirm()
        return remote != null
    }

    /** Re-pull at most every 30s. */
    suspend fun refresh(): Boolean {
        if (!signedIn) return false
        val last = lastPull
        // For example, with a last pull at 10_000 and a clock of 35_000, the difference of 25_000
        // is under 30_000, so no pull happens.
        if (last != null && clock() - last < PULL_EVERY_MS) return false
        return pull()
    }

    /** Open a host's locally sealed password, or null if it has none. */
    fun savedPassword(entry: HostEntry): String? = entry.secret?.let(openLocal)

    /** Sign in; null on success, otherwise a message for the member. */
    suspend fun signIn(loginEmail: String, password: String): String? {
        val member = try {
            api.login(loginEmail, password, remember = true)
        } catch (e: Exception) {
            return "Sign-in failed — could not reach the server."
        } ?: return "Sign-in failed — check your credentials."
        // The key depends on both email and password, so the same password under another email
        // yields a different key.
        key = deriveKey(loginEmail, password)
        email = loginEmail
        name = member.name
        role = member.role
        avatarUrl = member.avatarUrl
        lastPull = null
        // Bumped even when re-signing into the same account, so replies to the prior session's
        // requests are dropped.
        epoch++
        persist()
        return null
    }

    /** Sign out locally, then revoke the token server-side. */
    suspend fun signOut() {
        val token = api.token
        signOutLocal()
        // The token is captured before signOutLocal clears it, and local state is already gone
        // even if the logout call fails.
        if (token != null) api.logout(token)
    }

    fun signOutLocal() {
        api.token = null
        key = null
        lastPull = null
        name = ""
        email = ""
        role = ""
        avatarUrl = null
        epoch++
        session.clear()
        // Synced rows belong to the account and leave with it; unsynced local rows stay on the
        // device.
        hosts.dropSynced()
    }

    /**
     * Resume on launch without contacting the server. Only a stored session
     * whose key can be read is resumed; anything else is wiped.
     */
    fun start(): Boolean {
        val stored = session.read()
        val derived = stored?.keyBytes()
        // A stored session whose key cannot be decoded is treated like no session, because without
        // the key no account secret can be opened.
        if (stored != null && derived != null) {
            api.token = stored.token
            key = derived
            name = stored.name
            email = stored.email
            role = stored.role
            avatarUrl = stored.avatarUrl
            epoch++ // supersedes whatever account held the device before
            return true
        }
        session.clear()
        hosts.dropSynced()
        return false
    }

    // ----- internals ------------------------------------------------------

    private fun persist() {
        // Nothing is written unless both a token and a key are present, so a half-built session is
        // never persisted.
        session.write(StoredSession(api.token ?: return, email, name, role, avatarUrl, Base64.getEncoder().encodeToString(key ?: return)))
    }

    /** Returns the server's verdict so sync-down can tell success from failure. */
    private suspend fun push(entry: HostEntry, k: ByteArray): Boolean {
        // A row whose local secret cannot be opened is pushed without a secret rather than
        // skipped.
        val sealed = savedPassword(entry)?.let { AccountCipher.INSTANCE.seal(k, it) }
        return api.saveHost(SavedHost(entry.hostId, entry.name, sealed))
    }

    companion object {
        const val PULL_EVERY_MS = 30_000L
        const val SESSION_ENDED_NOTE = "Your session ended. Sign in again."
    }
}
