package com.renvero.remotecontrol.core

/**
 * The account calls [com.renvero.remotecontrol.controller.OperatorAccount] makes, typed as
 * [SupportApiClient] answers them: null or false stands for a refusal or failure.
 */
interface AccountApi {
    suspend fun login(email: String, password: String, remember: Boolean = false): StaffLogin?
    suspend fun logout(token: String): Boolean
    suspend fun me(): SessionStatus
    suspend fun saveHost(host: SavedHost): Boolean
    suspend fun deleteHost(hostId: String): Boolean
    suspend fun savedHosts(): List<SavedHost>?
    suspend fun changePassword(oldPassword: String, newPassword: String): String?
    /**
     * Mutable and nullable, so it can be cleared or replaced after logout.
     */
    var token: String?
}
