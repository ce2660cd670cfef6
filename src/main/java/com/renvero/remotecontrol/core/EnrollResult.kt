package com.renvero.remotecontrol.core

/** Result of enrolling a device. */
data class EnrollResult(val deviceId: Long, val deviceSecret: String, val clientId: Long)
