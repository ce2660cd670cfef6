package com.renvero.remotecontrol.core

/** An authenticated staff member: the API token plus the profile. */
data class StaffLogin(
    val token: String,
    val name: String,
    val role: String,
    val avatarUrl: String? = null,
)
