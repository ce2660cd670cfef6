/*
 * Immutable description of an app update, with an optional changelog and a mandatory flag.
 */
package com.renvero.remotecontrol.core

data class AppUpdate(
    val version: String,
    val changelog: String?,
    val checksum: String,
    val mandatory: Boolean,
    val downloadUrl: String,
)
