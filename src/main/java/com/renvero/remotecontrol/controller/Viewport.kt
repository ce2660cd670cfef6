package com.renvero.remotecontrol.controller

/**
 * Local zoom / pan of the decoded remote screen: [zoom] 1.0 is the unzoomed view, [panX] and
 * [panY] shift it.
 */
data class Viewport(val zoom: Float = 1f, val panX: Float = 0f, val panY: Float = 0f)
