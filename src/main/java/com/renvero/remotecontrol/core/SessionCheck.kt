package com.renvero.remotecontrol.core

/** The server's verdict on a stored session. */
enum class SessionCheck { Confirmed, Ended, Unreachable }
