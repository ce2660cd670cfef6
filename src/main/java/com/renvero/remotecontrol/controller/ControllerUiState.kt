/*
 * Holds one immutable snapshot of the controller screen, covering profile, host lists, connection
 * progress and the latest remote frame with its size and display flags, and its defaults describe
 * the starting host-id phase.
 */
package com.renvero.remotecontrol.controller

import android.graphics.Bitmap
import com.renvero.remotecontrol.core.DeviceEntry

/**
 * As a data class, equality compares every field, so changing only frameTick is enough to make two
 * otherwise identical states unequal.
 */
data class ControllerUiState(
    val phase: ControllerPhase = ControllerPhase.HostId,
    val error: String = "",
    val staffName: String = "",
    val email: String = "",
    val avatar: Bitmap? = null,
    val profileBusy: Boolean = false,
    val profileMessage: String = "",
    val signInNote: String = "",
    val savedHosts: List<HostEntry> = emptyList(),
    val recentHosts: List<HostEntry> = emptyList(),
    val prefillHostId: String = "",
    val devices: List<DeviceEntry> = emptyList(),
    val connectingLabel: String = "",
    val frame: Bitmap? = null,
    val frameW: Int = 0,
    val frameH: Int = 0,
    val frameTick: Int = 0,
    val video: Boolean = false,
    val smooth: Boolean = false,
    val note: String = "",
    val screens: List<NormRect> = emptyList(),
)
