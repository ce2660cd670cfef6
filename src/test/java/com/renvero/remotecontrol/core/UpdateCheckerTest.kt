/*
 * Checks UpdateChecker against MockWebServer. check fetches an app's offer from the server named
 * by the renvero.server property and returns it only when its version is newer. download keeps the
 * file only if its SHA-256 matches.
 */
package com.renvero.remotecontrol.core

import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateCheckerTest {
    private val server = MockWebServer()
    private val checker = UpdateChecker()

    @After
    fun stop() {
        // Cleared so the base URL does not leak into other tests in the same JVM.
        System.clearProperty("renvero.server")
        server.shutdown()
    }

    @Test
    fun checkComparesDottedVersions() {
        System.setProperty("renvero.server", server.url("").toString().removeSuffix("/"))
        val offer = """{"version":"1.10.0","changelog":"Fixes","checksum":"abc","mandatory":true,"downloadUrl":"http://x/a.apk"}"""
        repeat(2) { server.enqueue(MockResponse().setBody(offer)) }
        assertEquals(AppUpdate("1.10.0", "Fixes", "abc", true, "http://x/a.apk"), checker.check("controller", "1.9.3"))
        assertEquals("/api/updates/controller", server.takeRequest().path)
        // Parts compare as numbers, so 10 beats 9, unlike text order, and 1.10.0 is not newer than
        // 1.10.
        assertNull(checker.check("controller", "1.10"))
    }

    @Test
    fun downloadVerifiesChecksum() {
        val apk = "apk bytes".toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
        repeat(2) { server.enqueue(MockResponse().setBody(okio.Buffer().write(apk))) }
        val url = server.url("/a.apk").toString()
        val file = File.createTempFile("update", ".apk")
        try {
            assertFalse(checker.download(AppUpdate("2", null, "0".repeat(64), false, url), file))
            // The temp file existed before the call, so a mismatch also deletes it.
            assertFalse(file.exists())
            assertTrue(checker.download(AppUpdate("2", null, sha, false, url), file))
            assertTrue(apk.contentEquals(file.readBytes()))
        } finally {
            file.delete()
        }
    }
}
