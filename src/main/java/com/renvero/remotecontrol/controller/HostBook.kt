package com.renvero.remotecontrol.controller

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The hosts this controller has reached, persisted as one JSON string
 * read through [load] and written through [store].
 */
class HostBook(private val load: () -> String?, private val store: (String) -> Unit) {
    private val gson = Gson()
    /**
     * Entries load once at construction; later changes reach storage only through write.
     */
    private var entries: List<HostEntry> = read()

    /**
     * Missing, blank or unparsable JSON yields an empty book instead of an exception, and entries
     * with empty IDs are dropped.
     */
    private fun read(): List<HostEntry> = try {
        val json = load()
        if (json != null && json.isNotBlank()) {
            val type = object : TypeToken<List<HostEntry>>() {}.type
            @Suppress("UNCHECKED_CAST")
            (gson.fromJson(json, TypeToken.get(type)) as List<HostEntry>?).orEmpty().filter { it.hostId.isNotEmpty() }
        } else {
            emptyList()
        }
    } catch (e: Exception) {
        emptyList()
    }

    private fun write() = store(gson.toJson(entries))

    /** Saved hosts, alphabetical. */
    val saved: List<HostEntry> get() = entries.filter { it.saved }.sortedBy { it.title.lowercase() }

    /** Reached-but-unsaved hosts, most recent first. */
    fun getRecent(): List<HostEntry> = entries.filter { !it.saved }.sortedByDescending { it.lastUsed }

    /** Entry for [id], if any. */
    fun find(id: String): HostEntry? = entries.firstOrNull { it.hostId == digits(id) }

    /**
     * Adds [id] as a saved host or replaces its existing entry. An existing
     * entry keeps its last-used time; [lastUsed] applies only to a new one.
     */
    fun save(id: String, name: String, secret: String?, lastUsed: Long, synced: Boolean = false) {
        // IDs are compared as digits only, so "123 456" and "123456" name the same host.
        val key = digits(id)
        if (key.isEmpty()) return
        // Looked up before replacing, so an existing entry keeps its last-used time.
        val prev = find(key)
        put(HostEntry(
            hostId = key,
            name = name.trim(),
            saved = true,
            secret = secret,
            lastUsed = prev?.lastUsed ?: lastUsed,
            synced = synced
        ))
    }

    /** Keeps only the [MAX_RECENT] most recent unsaved entries. */
    private fun put(entry: HostEntry) {
        // Removing the old entry first means an ID never appears twice.
        val others = entries.filter { it.hostId != entry.hostId }
        // The trim applies to unsaved entries only: with 12 already kept, a newer one pushes out
        // the oldest.
        val recent = others.filter { !it.saved }
            .let { if (entry.saved) it else it + entry }
            .sortedByDescending { it.lastUsed }
            .take(MAX_RECENT)
        // Saved entries come before unsaved ones; both list getters sort again anyway.
        entries = others.filter { it.saved } + (if (entry.saved) entry else null).let { listOfNotNull(it) } + recent
        write()
    }

    /** Marks a host reached without touching its saved status. */
    fun recordUse(id: String, now: Long) {
        val key = digits(id)
        if (key.isEmpty()) return
        val prev = find(key)
        // A new host starts unsaved, so it counts towards the recent limit.
        put(prev?.copy(lastUsed = now) ?: HostEntry(hostId = key, lastUsed = now))
    }

    /** Removes the entry for [id], secret included. */
    fun forget(id: String) {
        entries = entries.filter { it.hostId != digits(id) }
        write()
    }

    /**
     * Drops every synced entry whose ID is not in [remote] and returns how
     * many entries were dropped.
     */
    fun replaceSynced(remote: Collection<String>): Int {
        val keep = remote.map { digits(it) }.toSet()
        val filtered = entries.filter { !it.synced || it.hostId in keep }
        val removed = entries.size - filtered.size
        // Nothing is written when no entry was dropped.
        if (removed == 0) return 0
        entries = filtered
        write()
        return removed
    }

    /** Removes every synced entry. */
    fun dropSynced() {
        if (entries.none { it.synced }) return
        entries = entries.filterNot { it.synced }
        write()
    }

    /** Marks a saved host as synced. Keeps everything else about it. */
    fun markSynced(id: String) {
        // Only saved, not yet synced hosts change; anything else is left untouched and nothing is
        // written.
        find(id)?.takeIf { it.saved && !it.synced }?.let { put(it.copy(synced = true)) }
    }

    companion object {
        const val MAX_RECENT = 12

        fun digits(id: String) = id.filter(Char::isDigit)
    }
}
