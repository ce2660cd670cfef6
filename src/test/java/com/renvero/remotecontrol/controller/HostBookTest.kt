/*
 * Exercises HostBook through its two callbacks, a plain string and a write counter, so each test
 * can see what gets stored and when. The cases cover host-id normalisation, ordering, the cap on
 * recent hosts, syncing, and recovery from corrupt JSON.
 */
package com.renvero.remotecontrol.controller

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HostBookTest {
    private var stored: String? = null
    private var writes = 0
    /**
     * A new book over the same stored string works as a reload.
     */
    private fun book() = HostBook({ stored }, { stored = it; writes++ })

    @Test
    fun idsAreDigitsOnlyAndSaveKeepsLastUsed() {
        val b = book()
        b.save("123 456", "Office", "s", 1)
        b.save("123456", "Desk", "t", 5)
        b.save("abc", "No digits", null, 2)
        b.recordUse("x-y", 3)
        // "123 456" and "123456" are one row: the second save takes the new title and secret, but
        // the lastUsed of 1 stays.
        assertEquals(listOf(HostEntry("123456", "Desk", true, "t", 1)), b.saved)
        assertTrue(b.getRecent().isEmpty())
        assertNotNull(b.find("123-456"))
    }

    @Test
    fun orderingAndRecentCap() {
        val b = book()
        b.save("1", "beta", null, 0)
        b.save("2", "Alpha", null, 0)
        // An empty title falls back to the host ID.
        b.save("3", "", null, 0) // title "3"
        for (t in 13 downTo 1) b.recordUse("${100 + t}", t.toLong())
        assertEquals(listOf("3", "Alpha", "beta"), b.saved.map { it.title })
        // Thirteen uses, and the twelve newest are kept, newest first.
        assertEquals((113 downTo 102).map { "$it" }, b.getRecent().map { it.hostId })
    }

    @Test
    fun syncedRows() {
        val b = book()
        b.save("1", "a", null, 0, synced = true)
        b.save("2", "b", null, 0, synced = true)
        b.save("3", "c", null, 0)
        b.recordUse("4", 1)
        val before = writes
        // A list matching the synced rows removes nothing and does not write.
        assertEquals(0, b.replaceSynced(listOf("1", "2")))
        assertEquals(before, writes)
        assertEquals(1, b.replaceSynced(listOf("1")))
        assertEquals(listOf("1", "3"), b.saved.map { it.hostId })
        b.markSynced("3")
        b.markSynced("4") // not saved: stays unsynced
        assertEquals(listOf(true, false), listOf(b.find("3")!!.synced, b.find("4")!!.synced))
        // Removes synced rows, including "3" once it was marked; the recent-only "4" survives the
        // reload.
        b.dropSynced()
        val reloaded = book()
        assertTrue(reloaded.saved.isEmpty())
        assertEquals(listOf("4"), reloaded.getRecent().map { it.hostId })
    }

    @Test
    fun badStoredJsonGivesEmptyBook() {
        stored = "{not json"
        val b = book()
        assertTrue(b.saved.isEmpty() && b.getRecent().isEmpty())
    }
}
