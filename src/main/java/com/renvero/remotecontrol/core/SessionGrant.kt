package com.renvero.remotecontrol.core

/**
 * A session handed out for a device.
 *
 * @property sessionId  Server id of the session.
 * @property sessionToken  Token for the session.
 * @property deviceId  API id of the device the session belongs to.
 * @property relayUrl  The relay base the session lives on, if one was given.
 */
data class SessionGrant(
    val sessionId: Long,
    val sessionToken: String,
    val deviceId: Long,
    val relayUrl: String?,
)
