package com.renvero.remotecontrol.core

/** Outcome of a session check, with the profile that came back with it. */
data class SessionStatus(
    val check: SessionCheck,
    val name: String = "",
    val role: String = "",
    val avatarUrl: String? = null,
    val email: String? = null,
)
