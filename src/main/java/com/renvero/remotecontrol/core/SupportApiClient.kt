/*
 * Wraps the support server's JSON-over-HTTP endpoints in suspend functions. Each one runs a
 * blocking OkHttp call on Dispatchers.IO, serializes a small request data class with Gson, and
 * reads the reply as a loose JsonObject or JsonArray. A successful login stores the returned
 * bearer token in the shared token property, and the authenticated calls read it at request time,
 * so login must succeed before they carry credentials. enroll, login, requestSession and
 * listDevices let network and parse exceptions reach the caller and return null or an empty list
 * only on a non-2xx reply or a missing field. The other methods catch every exception and turn it
 * into null, false, a message or an Unreachable status.
 */
package com.renvero.remotecontrol.core

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * REST client for the support API: authentication, enrollment, devices,
 * sessions and the account's saved hosts.
 */
class SupportApiClient(private val baseUrl: String) : AccountApi {
    /**
     * A connect taking over 10 seconds, or a gap of over 20 seconds between reads, makes execute
     * throw. In the methods without a try block, that exception reaches the caller.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * One Gson instance serves every call; it names JSON keys after the Kotlin properties and, by
     * default, leaves out fields whose value is null.
     */
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Bearer token, set after [login]. Calls before login send an empty bearer. */
    override var token: String? = null

    /**
     * The URL is plain string concatenation, so path must begin with a slash. With no token the
     * header is "Bearer " followed by nothing. Callers choose the HTTP method and call build.
     */
    private fun authed(path: String): Request.Builder = Request.Builder()
        .url(baseUrl + path)
        .header("Authorization", "Bearer ${token ?: ""}")

    // ── Pairing / enrollment ────────────────────────────────────────────

    /**
     * Trade an enroll token for this device's credentials. Sent without a bearer
     * token. Returns null when the server rejects it or a field is missing.
     */
    suspend fun enroll(
        enrollToken: String,
        name: String,
        os: String,
    ): EnrollResult? =
        withContext(Dispatchers.IO) {
            // No Authorization header is added here, unlike the authed requests.
            val body = gson.toJson(EnrollRequest(enrollToken, name, os)).toRequestBody(jsonType)
            val req = Request.Builder()
                .url(baseUrl + "/api/devices/enroll")
                .post(body)
                .build()
            val resp = http.newCall(req).execute()
            // The body is never read on this path, so the response is closed before returning
            // null.
            if (!resp.isSuccessful) return@withContext null.also { resp.close() }
            // A body that is not a JSON object makes this throw out of enroll, because nothing
            // here catches it.
            val json = gson.fromJson(resp.body!!.string(), JsonObject::class.java)
            resp.close()
            // Any of the three required fields being absent aborts the whole call with null rather
            // than building a partial result.
            EnrollResult(
                deviceId = json.get("deviceId")?.asLong ?: return@withContext null,
                deviceSecret = json.get("deviceSecret")?.asString ?: return@withContext null,
                clientId = json.get("clientId")?.asLong ?: return@withContext null,
            )
        }

    // ── Auth ────────────────────────────────────────────────────────────

    /** Returns the staff record on a valid login, null otherwise. */
    override suspend fun login(
        email: String,
        password: String,
        remember: Boolean,
    ): StaffLogin? =
        withContext(Dispatchers.IO) {
            // When remember is false it is sent as null, which Gson omits, so the key only appears
            // when it is true.
            val body =
                gson
                    .toJson(LoginRequest(email, password, if (remember) true else null))
                    .toRequestBody(jsonType)
            val req =
                Request
                    .Builder()
                    .url(baseUrl + "/api/auth/login")
                    .post(body)
                    .build()
            val resp = http.newCall(req).execute()
            if (!resp.isSuccessful) return@withContext null.also { resp.close() }
            val json = gson.fromJson(resp.body!!.string(), JsonObject::class.java)
            resp.close()
            // A 2xx reply without a token returns null and leaves any earlier token in place.
            val newToken = json.get("token")?.asString ?: return@withContext null
            token = newToken
            // If staff is missing or not an object, name and role become empty strings. avatarUrl
            // is read only when it is a primitive, so a JSON null gives null instead of throwing.
            val user = json.get("staff") as? JsonObject
            StaffLogin(
                token = newToken,
                name = user?.get("name")?.asString ?: "",
                role = user?.get("role")?.asString ?: "",
                avatarUrl = (user?.get("avatarUrl") as? JsonPrimitive)?.asString,
            )
        }

    // ── Account · session ───────────────────────────────────────────────

    /** Fetch who this session belongs to. Ended on 401, Unreachable on any other failure. */
    override suspend fun me(): SessionStatus =
        withContext(Dispatchers.IO) {
            try {
                // use closes the response on every branch of the when.
                http.newCall(authed("/api/auth/me").get().build()).execute().use {
                    when {
                        // The 401 check comes before isSuccessful so an expired session reads as
                        // Ended, while a 500, for example, reads as Unreachable.
                        it.code == 401 -> SessionStatus(SessionCheck.Ended)
                        !it.isSuccessful -> SessionStatus(SessionCheck.Unreachable)
                        else -> {
                            val json = gson.fromJson(it.body!!.string(), JsonObject::class.java)
                            // Only primitive values are read; a JSON null, array or object for a
                            // key yields null.
                            fun str(key: String): String? = (json.get(key) as? JsonPrimitive)?.asString
                            SessionStatus(
                                check = SessionCheck.Confirmed,
                                name = str("name") ?: "",
                                role = str("role") ?: "",
                                avatarUrl = str("avatarUrl"),
                                email = str("email"),
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Parse errors land here too, so a malformed 200 body reads as Unreachable, not
                // Ended.
                SessionStatus(SessionCheck.Unreachable)
            }
        }

    /** Set a new password. Returns a user-facing reason on failure, null on success. */
    override suspend fun changePassword(
        current: String,
        new: String,
    ): String? =
        withContext(Dispatchers.IO) {
            try {
                val body =
                    gson
                        .toJson(ChangePasswordRequest(current, new))
                        .toRequestBody(jsonType)
                http.newCall(authed("/api/auth/change-password").post(body).build()).execute().use {
                    // Returning null from use makes null the method's result, which callers read
                    // as success.
                    if (it.isSuccessful) return@use null
                    val text = it.body?.string()
                    // The server's "error" text is used when the body parses and has that key.
                    // Otherwise, for example a 403 with an HTML body, the result is "Could not
                    // change the password (403)." An empty body makes fromJson return null, and
                    // runCatching absorbs the resulting exception.
                    runCatching {
                        gson
                            .fromJson(text ?: "", JsonObject::class.java)
                            .get("error")
                            ?.asString
                    }.getOrNull() ?: "Could not change the password (${it.code})."
                }
            } catch (e: Exception) {
                "Could not reach the server."
            }
        }

    /**
     * Set (or replace) the avatar, sent base64-inline in the JSON body. Returns
     * the new avatar URL, or null on failure.
     */
    suspend fun setAvatar(image: ByteArray): String? =
        withContext(Dispatchers.IO) {
            // The whole image is encoded in memory, and the base64 text is about a third larger
            // than the bytes.
            try {
                val body =
                    gson
                        .toJson(AvatarRequest(image = Base64.getEncoder().encodeToString(image)))
                        .toRequestBody(jsonType)
                http.newCall(authed("/api/auth/me/avatar").post(body).build()).execute().use {
                    // A non-2xx reply and a reply without avatarUrl both give null.
                    if (!it.isSuccessful) return@use null
                    gson
                        .fromJson(it.body!!.string(), JsonObject::class.java)
                        .get("avatarUrl")
                        ?.asString
                }
            } catch (e: Exception) {
                null
            }
        }

    /** Download the picture bytes for [path]. Null on any failure. */
    suspend fun avatar(path: String): ByteArray? =
        withContext(Dispatchers.IO) {
            try {
                // path is appended to baseUrl and the bearer token is sent, so it must be relative
                // to that base.
                http.newCall(authed(path).get().build()).execute().use {
                    if (it.isSuccessful) it.body?.bytes() else null
                }
            } catch (e: Exception) {
                null
            }
        }

    /** Request a remote-control session for a device. Returns null if declined. */
    suspend fun requestSession(deviceId: Long): SessionGrant? =
        withContext(Dispatchers.IO) {
            // The Authorization header is built inline here with the same value that authed would
            // produce.
            val body = gson.toJson(SessionRequest(deviceId)).toRequestBody(jsonType)
            val req =
                Request
                    .Builder()
                    .url(baseUrl + "/api/sessions/request")
                    .header("Authorization", "Bearer ${token ?: ""}")
                    .post(body)
                    .build()
            val resp = http.newCall(req).execute()
            if (!resp.isSuccessful) return@withContext null.also { resp.close() }
            val json = gson.fromJson(resp.body!!.string(), JsonObject::class.java)
            resp.close()
            // sessionId, sessionToken and deviceId are required; any one missing returns null for
            // the whole grant.
            SessionGrant(
                sessionId = json.get("sessionId")?.asLong ?: return@withContext null,
                sessionToken = json.get("sessionToken")?.asString ?: return@withContext null,
                deviceId = json.get("deviceId")?.asLong ?: return@withContext null,
                // Optional; null when absent.
                relayUrl = (json.get("relayUrl") as? JsonPrimitive)?.asString,
            )
        }

    // ── Account · saved devices ─────────────────────────────────────────

    /** The hosts this account has saved. Null when the list could not be fetched. */
    override suspend fun savedHosts(): List<SavedHost>? =
        withContext(Dispatchers.IO) {
            try {
                http.newCall(authed("/api/auth/me/hosts").get().build()).execute().use {
                    if (!it.isSuccessful) return@use null
                    // The reply must be a top-level array. An object reply throws and is caught,
                    // giving null.
                    val json = gson.fromJson(it.body!!.string(), JsonArray::class.java)
                    json.mapNotNull { el ->
                        val obj = el.asJsonObject
                        // Entries without hostId are dropped, a missing name becomes an empty
                        // string, and secret is null when it is absent or a JSON null.
                        val hostId = obj.get("hostId")?.asString ?: return@mapNotNull null
                        SavedHost(
                            hostId = hostId,
                            name = (obj.get("name") as? JsonPrimitive)?.asString ?: "",
                            secret = (obj.get("secret") as? JsonPrimitive)?.asString,
                        )
                    }
                }
            } catch (e: Exception) {
                null
            }
        }

    /** Save (or overwrite) a host on the signed-in account. Failures read as false, never thrown. */
    override suspend fun saveHost(host: SavedHost): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // The host id goes only into the path, and the body carries just name and secret;
                // a null secret is omitted by Gson.
                val body = gson.toJson(SaveHostRequest(host.name, host.secret)).toRequestBody(jsonType)
                val req = authed("/api/auth/me/hosts/${host.hostId}").patch(body).build()
                http.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                false
            }
        }

    /** Remove a saved host from the account. Returns whether the server accepted it. */
    override suspend fun deleteHost(hostId: String): Boolean =
        withContext(Dispatchers.IO) {
            // The host id is interpolated into the path as given.
            try {
                http
                    .newCall(authed("/api/auth/me/hosts/$hostId").delete().build())
                    .execute()
                    .use { it.isSuccessful }
            } catch (e: Exception) {
                false
            }
        }

    /** Delete the avatar. Returns false on failure. */
    suspend fun removeAvatar(): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Only the status is checked; the response body is ignored.
                http.newCall(authed("/api/auth/me/avatar").delete().build()).execute().use {
                    it.isSuccessful
                }
            } catch (e: Exception) {
                false
            }
        }

    // ── Devices ─────────────────────────────────────────────────────────

    /** List the devices visible to the current token. Empty when the server declines. */
    suspend fun listDevices(): List<DeviceEntry> =
        withContext(Dispatchers.IO) {
            val req =
                Request
                    .Builder()
                    .url(baseUrl + "/api/devices")
                    .header("Authorization", "Bearer ${token ?: ""}")
                    .get()
                    .build()
            val resp = http.newCall(req).execute()
            // A declined request returns the same empty list as an account with no devices, so
            // callers cannot tell the two apart.
            if (!resp.isSuccessful) return@withContext emptyList<DeviceEntry>().also { resp.close() }
            val json = gson.fromJson(resp.body!!.string(), JsonArray::class.java)
            resp.close()
            // el.asJsonObject throws for a non-object element, and that exception leaves
            // listDevices. os is kept only when it is a JSON string and last_seen_at only when it
            // is numeric, so other types give null instead of throwing.
            json.mapNotNull { el ->
                val obj = el.asJsonObject
                // The client object is optional; without it, clientName and subscriptionStatus are
                // null.
                val c = obj.get("client") as? JsonObject
                // Entries without an id are skipped.
                obj.get("id")?.let { idEl ->
                    DeviceEntry(
                        id = idEl.asLong,
                        name = obj.get("name")?.asString ?: "",
                        online = obj.get("online")?.asBoolean ?: false,
                        clientName = c?.get("name")?.asString,
                        subscriptionStatus = c?.get("subscription_status")?.asString,
                        os = (obj.get("os") as? JsonPrimitive)?.takeIf { it.isString }?.asString,
                        lastSeenAt = (obj.get("last_seen_at") as? JsonPrimitive)?.takeIf { it.isNumber }?.asLong,
                    )
                }
            }
        }

    /** Revoke the given bearer token. Failures read as false, never thrown. */
    override suspend fun logout(token: String): Boolean =
        withContext(Dispatchers.IO) {
            // This revokes the token passed in, not necessarily the stored one, and it does not
            // clear the token property.
            try {
                val req =
                    Request
                        .Builder()
                        .url(baseUrl + "/api/auth/logout")
                        .header("Authorization", "Bearer $token")
                        .post("{}".toRequestBody(jsonType))
                        .build()
                // An empty JSON object is posted because POST needs a body.
                http.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                false
            }
        }

    /**
     * remember is nullable so Gson drops it from the JSON when it is not set.
     */
    data class LoginRequest(val email: String, val password: String, val remember: Boolean? = null)

    /**
     * These property names become the JSON keys currentPassword and newPassword.
     */
    data class ChangePasswordRequest(val currentPassword: String, val newPassword: String)

    // The picture travels base64-inline in the JSON body.
    data class AvatarRequest(val image: String)

    /**
     * Serialized as a single deviceId field for the session request.
     */
    data class SessionRequest(val deviceId: Long)

    /**
     * The host id is not included; saveHost puts it in the URL path.
     */
    data class SaveHostRequest(val name: String, val secret: String?)

    /**
     * Sent to the enroll endpoint without any bearer token.
     */
    data class EnrollRequest(val enrollToken: String, val name: String, val os: String)
}
