package com.renvero.remotecontrol.core

/**
 * Every call returns Any, so callers must check the runtime type of each result themselves.
 */
interface AccountApi {
    suspend fun login(email: String, password: String, rememberMe: Boolean = false): Any
    suspend fun logout(token: String): Any
    suspend fun me(): Any
    suspend fun saveHost(host: SavedHost): Any
    suspend fun deleteHost(hostId: String): Any
    suspend fun savedHosts(): Any
    suspend fun changePassword(oldPassword: String, newPassword: String): Any
    /**
     * Mutable and nullable, so it can be cleared or replaced after logout.
     */
    var token: String?
}
