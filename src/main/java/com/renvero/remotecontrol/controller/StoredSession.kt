/*
 * Persisted session fields, with the stored Base64 key decoded on demand.
 */
package com.renvero.remotecontrol.controller

import java.util.Base64

/** A persisted session. */
data class StoredSession(
    val token: String,
    val email: String,
    val name: String = "",
    val role: String = "",
    val avatarUrl: String? = null,
    val key: String, // base64, 32 bytes once decoded
) {
    fun keyBytes(): ByteArray? =
        try {
            // Malformed Base64 or any length other than 32 bytes yields null.
            Base64.getDecoder().decode(key).takeIf { it.size == 32 }
        } catch (e: Exception) {
            null
        }
}
