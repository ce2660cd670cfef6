package com.renvero.remotecontrol.core

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Asks the support server for a newer build of a product and downloads it. Blocking: callers run
 * it off the main thread.
 */
class UpdateChecker {
    private val http = OkHttpClient()
    private val gson = Gson()

    /**
     * The update GET {server}/api/updates/{product} offers, when its dotted version is newer than
     * [currentVersion]; null when there is none, it is not newer, or the server cannot be reached.
     */
    fun check(product: String, currentVersion: String): AppUpdate? = try {
        http.newCall(Request.Builder().url("${server()}/api/updates/$product").build()).execute().use {
            // A non-2xx reply counts as no update. Returning inside use still closes the response.
            if (!it.isSuccessful) return null
            val json = gson.fromJson(it.body!!.string(), JsonObject::class.java)
            val version = json.get("version")?.asString ?: return null
            // Numeric comparison, so "1.10" is newer than "1.9", and "1.2" equals "1.2.0".
            if (compareVersions(version, currentVersion) <= 0) return null
            AppUpdate(
                version = version,
                changelog = (json.get("changelog") as? JsonPrimitive)?.asString,
                checksum = json.get("checksum")?.asString ?: return null,
                mandatory = json.get("mandatory")?.asBoolean ?: false,
                downloadUrl = json.get("downloadUrl")?.asString ?: return null,
            )
        }
    } catch (e: Exception) {
        // Any failure, including malformed JSON or a non-string field, means no update.
        null
    }

    /**
     * Downloads [update] into [file] and checks its SHA-256 against [AppUpdate.checksum]. A failed
     * download or a mismatch deletes the file and returns false.
     */
    fun download(update: AppUpdate, file: File): Boolean {
        val ok = try {
            http.newCall(Request.Builder().url(update.downloadUrl).build()).execute().use { resp ->
                val digest = MessageDigest.getInstance("SHA-256")
                if (resp.isSuccessful) {
                    file.outputStream().use { DigestInputStream(resp.body!!.byteStream(), digest).copyTo(it) }
                }
                // Lowercase hex of the 32-byte digest, 64 characters, compared case-insensitively
                // with the trimmed checksum.
                resp.isSuccessful &&
                    digest.digest().joinToString("") { "%02x".format(it) }.equals(update.checksum.trim(), ignoreCase = true)
            }
        } catch (e: Exception) {
            false
        }
        // Removes a partial or mismatched file so it is never left behind to install.
        if (!ok) file.delete()
        return ok
    }

    companion object {
        /** Production address, used unless the system property `renvero.server` names another. */
        private const val DEFAULT_SERVER = "https://api.renvero.example"

        /** The support server's base URL, without a trailing slash. The one place it is read. */
        fun server(): String = System.getProperty("renvero.server") ?: DEFAULT_SERVER

        /** This build's versionName from the manifest. */
        fun currentVersion(context: Context): String =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"

        /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
        private fun compareVersions(a: String, b: String): Int {
            // A part that is not a number counts as 0, so "1.2-beta" reads as 1.0.
            val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
