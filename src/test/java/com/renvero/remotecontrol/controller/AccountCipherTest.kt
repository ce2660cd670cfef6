/*
 * Checks AccountCipher end to end. A key from a code and password seals text that opens back. A
 * wrong password, an altered byte or a missing "v1:" prefix makes open return null. One changed
 * code digit yields another key.
 */
package com.renvero.remotecontrol.controller

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AccountCipherTest {
    private val c = AccountCipher.INSTANCE

    @Test
    fun sealAndOpen() {
        val key = c.deriveKey("123456", "pw")
        val sealed = c.seal(key, "host secret")
        assertEquals("host secret", c.open(key, sealed))
        assertNotEquals(sealed, c.seal(key, "host secret")) // fresh IV each time
        assertNull(c.open(c.deriveKey("123456", "other"), sealed))
        val raw = Base64.getDecoder().decode(sealed.removePrefix("v1:"))
        // Bumps the last byte of the decoded payload, so open must reject it.
        raw[raw.size - 1] = (raw[raw.size - 1] + 1).toByte()
        assertNull(c.open(key, "v1:" + Base64.getEncoder().encodeToString(raw)))
        assertNull(c.open(key, sealed.removePrefix("v1:")))
        assertFalse(key.contentEquals(c.deriveKey("123457", "pw")))
    }
}
