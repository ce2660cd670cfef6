/*
 * Checks Screens.parse on mixed output, and checks that command() is a PowerShell call carrying
 * its script as Base64 of UTF-16LE text.
 */
package com.renvero.remotecontrol.controller

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreensTest {
    @Test
    fun parse() {
        val out = """
            WARNING: noise
            0,1080,1920,1080
            -5000,0,0,1080
            0,0,1920,1080
              -1920,0,1920,1080${"\r"}
            Exception at line 1, 2
        """.trimIndent()
        // The noise line, the two-number line and the zero-width rectangle are dropped. The rest
        // span x -1920..1920 and y 0..2160, so -1920,0,1920,1080 maps to 0, 0, 0.5, 0.5.
        assertEquals(
            listOf(NormRect(0f, 0f, 0.5f, 0.5f), NormRect(0.5f, 0f, 1f, 0.5f), NormRect(0.5f, 0.5f, 1f, 1f)),
            Screens.INSTANCE.parse(out),
        )
        assertTrue(Screens.INSTANCE.parse("").isEmpty())
    }

    @Test
    fun commandIsUtf16LeBase64() {
        val parts = Screens.INSTANCE.command().split(" ")
        assertEquals(listOf("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand"), parts.dropLast(1))
        val script = String(Base64.getDecoder().decode(parts.last()), Charsets.UTF_16LE)
        assertTrue(script, script.startsWith("try{Add-Type") && "AllScreens" in script)
    }
}
