package com.renvero.remotecontrol.controller

/**
 * Outcome of changing the signed-in account's password.
 */
data class PasswordChange(val changed: Boolean, val signedIn: Boolean, val message: String)
