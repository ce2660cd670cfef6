/*
 * Runs SessionStore over an in-memory blob, with string reversal standing for sealing and opening.
 * It shows that a written session is stored sealed and reads back equal, and that each unreadable
 * blob reads as null.
 */
package com.renvero.remotecontrol.controller

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionStoreTest {
    private var blob: String? = null
    /**
     * Tests swap this to make opening fail with null or give chosen plaintext.
     */
    private var opens: (String) -> String? = { it.reversed() }
    private val store = SessionStore({ blob }, { s: String? -> blob = s }, { s: String -> s.reversed() }, { s: String -> opens(s) })
    private val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })

    @Test
    fun roundTrip() {
        for (s in listOf(StoredSession("tok", "a@b.c", "Ann", "admin", "/a.png", key), StoredSession("tok", "a@b.c", key = key))) {
            assertTrue(store.write(s))
            assertFalse(blob!!.contains("tok")) // stored sealed
            assertEquals(s, store.read())
        }
        store.clear()
        assertNull(blob)
    }

    @Test
    fun unreadable() {
        blob = "  "
        assertNull(store.read())
        blob = "{\"token\":\"t\",\"email\":\"e\",\"key\":\"$key\"}".reversed()
        opens = { null }
        assertNull(store.read())
        opens = { "[\"t\"]" }
        assertNull(store.read())
        // A 16-byte key is refused, while the 32-byte key above is accepted.
        val shortKey = Base64.getEncoder().encodeToString(ByteArray(16))
        opens = { "{\"token\":\"t\",\"email\":\"e\",\"key\":\"$shortKey\"}" }
        assertNull(store.read())
    }
}
