package com.renvero.remotecontrol.controller

/**
 * Only hostId identifies an entry; HostBook stores it as digits only, and a blank name falls back
 * to the grouped ID.
 */
data class HostEntry(
    val hostId: String,
    val name: String = "",
    val saved: Boolean = false,
    val secret: String? = null,
    val lastUsed: Long = 0L,
    val synced: Boolean = false
) {
    /** [hostId] in groups of three, separated by spaces: `123 456 789`. */
    val displayId: String
        get() = hostId.chunked(3).joinToString(" ")

    /** What the list shows: the name if it is not blank, the ID otherwise. */
    val title: String
        get() = name.ifBlank { displayId }
}
