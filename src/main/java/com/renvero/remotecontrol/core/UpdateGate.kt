/*
 * Runs an update check when composed, again whenever product changes, and shows an alert dialog
 * only when the check returns an update. Two remembered states drive the UI: the pending update
 * (null hides the dialog) and an installing flag that disables the confirm button. Confirming
 * downloads the APK into an "updates" folder under the cache directory off the main thread, then
 * hands it to the system installer through a FileProvider URI. Mandatory updates get no Later
 * button and ignore dismiss requests, even after a failed download.
 */
package com.renvero.remotecontrol.core

import android.content.Context
import android.content.Intent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks for a newer build on launch. Silent when current; shows a prompt
 * otherwise.
 */
@Composable
fun UpdateGate(product: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val updateState = remember { mutableStateOf<AppUpdate?>(null) }
    val installing = remember { mutableStateOf(false) }

    LaunchedEffect(product) {
        val found = withContext(Dispatchers.IO) {
            UpdateChecker().check(product, UpdateChecker.currentVersion(context))
        }
        // A null result leaves the state untouched, so the app stays silent when no update is
        // found.
        if (found != null) updateState.value = found
    }

    // Returning early while the state is null draws nothing; clearing the state later removes the
    // dialog on recomposition.
    val update = updateState.value ?: return

    AlertDialog(
        onDismissRequest = { dismissUpdate(update, updateState) },
        title = { Text("Update available") },
        text = { showChangelog(update) },
        confirmButton = { showUpdateAction(scope, context, update, installing, updateState) },
        dismissButton = { showDismissButton(update, updateState) },
    )
}

@Composable
private fun showChangelog(update: AppUpdate) {
    // A null or blank changelog adds nothing; otherwise a blank line separates it, e.g. "Fixes"
    // gives "Version 2.1 is available.\n\nFixes".
    val body = update.changelog?.takeIf { it.isNotBlank() }?.let { "\n\n$it" } ?: ""
    Text("Version ${update.version} is available.$body")
}

@Composable
private fun showUpdateAction(
    scope: CoroutineScope,
    context: Context,
    update: AppUpdate,
    installing: MutableState<Boolean>,
    updateState: MutableState<AppUpdate?>,
) {
    TextButton(
        onClick = { scope.startDownload(context, update, installing, updateState) },
        enabled = !installing.value,
    ) {
        showDownloadLabel(installing)
    }
}

@Composable
private fun showDismissButton(update: AppUpdate, updateState: MutableState<AppUpdate?>) {
    if (!update.mandatory) {
        TextButton(onClick = { clearUpdate(updateState) }) { Text("Later") }
    }
}

@Composable
private fun showDownloadLabel(installing: MutableState<Boolean>) {
    Text(if (installing.value) "Downloading…" else "Update")
}

private fun dismissUpdate(update: AppUpdate, updateState: MutableState<AppUpdate?>) {
    // A mandatory update has no dismiss path.
    if (!update.mandatory) updateState.value = null
}

private fun clearUpdate(updateState: MutableState<AppUpdate?>) {
    updateState.value = null
}

private fun CoroutineScope.startDownload(
    context: Context,
    update: AppUpdate,
    installing: MutableState<Boolean>,
    updateState: MutableState<AppUpdate?>,
) {
    // Set before launching so the button disables at once and a second tap cannot start another
    // download.
    installing.value = true
    launch {
        val updatesDir = File(context.cacheDir, "updates")
        val apk = File(updatesDir, "renvero-${update.version}.apk")
        // Canonical paths are resolved before the prefix test, and the trailing separator keeps a
        // sibling folder whose name merely starts with "updates" from matching.
        if (!apk.canonicalPath.startsWith(updatesDir.canonicalPath + File.separator)) {
            // Version does not name a file inside the updates folder: close the prompt.
            installing.value = false
            updateState.value = null
            return@launch
        }
        apk.parentFile?.mkdirs()
        val ok = withContext(Dispatchers.IO) { UpdateChecker().download(update, apk) }
        // Reset on both outcomes; after a successful download the update is not cleared, so the
        // dialog stays open.
        installing.value = false
        if (ok) {
            installApk(context, apk)
        } else {
            // Download failed: close the prompt, unless the update is mandatory.
            dismissUpdate(update, updateState)
        }
    }
}

fun installApk(context: Context, apk: File) {
    // The authority must match a FileProvider declared under this name, and getUriForFile throws
    // if the file lies outside its configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Needed because the context passed in may not be an activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}
