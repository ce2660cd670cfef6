package com.renvero.remotecontrol.core

/** A host saved on the account; [secret] is its password sealed under the staff key, if any. */
data class SavedHost(val hostId: String, val name: String, val secret: String?)
