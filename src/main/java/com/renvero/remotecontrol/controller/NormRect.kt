/*
 * Edge-defined rectangle whose width and height are derived from opposite edges.
 */
package com.renvero.remotecontrol.controller

data class NormRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width get() = right - left
    val height get() = bottom - top
}
