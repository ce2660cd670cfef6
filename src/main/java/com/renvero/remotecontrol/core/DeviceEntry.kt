/*
 * Immutable device record: client name, subscription status, OS and last-seen time may be null.
 */
package com.renvero.remotecontrol.core

data class DeviceEntry(
    val id: Long,
    val name: String,
    val online: Boolean,
    val clientName: String?,
    val subscriptionStatus: String?,
    val os: String?,
    val lastSeenAt: Long?,
)
