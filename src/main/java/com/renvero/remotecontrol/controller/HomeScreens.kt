package com.renvero.remotecontrol.controller

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.renvero.remotecontrol.core.DeviceEntry
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

// No composable lambda in this file may be capture-free: the Compose compiler would gather such
// lambdas into a generated ComposableSingletons$HomeScreensKt, which the Java class of that name
// replaces. Labels come from that class; every other composable lambda captures a value.

/** The thirteen home-screen labels. */
private val labels get() = `ComposableSingletons$HomeScreensKt`.INSTANCE

/**
 * The holder must be of this function type; a wrong one fails only when it is invoked.
 */
@Suppress("UNCHECKED_CAST")
private fun text(holder: Any) = holder as @Composable () -> Unit

@Suppress("UNCHECKED_CAST")
private fun buttonText(holder: Any) = holder as @Composable RowScope.() -> Unit

/** A plain-named Text, so the Java label holders can show one. */
@Composable
fun label(text: String) {
    Text(text)
}

/** A destination's navigation icon. */
@Composable
fun destinationContent(destination: Destination) {
    Icon(destination.icon, contentDescription = destination.label)
}

/** A destination's navigation label. */
@Composable
fun destinationDetails(destination: Destination) {
    Text(destination.label)
}

/** The home shell: the tab that [ControllerUiState.phase] names, with the navigation bar. */
@Composable
fun HomeScreens(viewModel: ControllerViewModel, state: ControllerUiState) {
    // Built once per view model. Each open lambda captures viewModel, as the rule at the top
    // requires.
    val destinations = remember(viewModel) {
        listOf(
            Destination(ControllerPhase.HostId, "Host ID", Icons.Filled.Home) { viewModel.open(ControllerPhase.HostId) },
            Destination(ControllerPhase.Devices, "Devices", Icons.Filled.List) { viewModel.open(ControllerPhase.Devices) },
            Destination(ControllerPhase.Profile, "Profile", Icons.Filled.Person) { viewModel.open(ControllerPhase.Profile) },
        )
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                for (destination in destinations) {
                    NavigationBarItem(
                        selected = state.phase == destination.phase,
                        onClick = { destination.open.invoke() },
                        icon = text(HomeScreenCall(destination, 0)),
                        label = text(HomeScreenCall(destination, 1)),
                    )
                }
            }
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every other phase, Connecting and Connected included, shows the Host ID tab.
            when (state.phase) {
                ControllerPhase.Devices -> DevicesTab(viewModel, state)
                ControllerPhase.Profile -> ProfileTab(viewModel, state)
                else -> HostIdTab(viewModel, state)
            }
        }
    }
}

/**
 * Host ID, password and optional name, then the saved and recent hosts; tapping one fills the form
 * with its stored password. The form starts from the host last dialed.
 */
@Composable
fun HostIdTab(viewModel: ControllerViewModel, state: ControllerUiState) {
    // Runs once per view model while the tab is in composition; the 30 s limit lives in the
    // account.
    LaunchedEffect(viewModel) { viewModel.refreshHosts() }
    val picked = state.prefillHostId
    // Keyed by picked, so a new prefill from connect resets the ID, the stored password and an
    // empty name.
    var hostId by remember(picked) { mutableStateOf(picked) }
    var password by remember(picked) { mutableStateOf(viewModel.savedPassword(picked)) }
    var name by remember(picked) { mutableStateOf("") }
    OutlinedTextField(hostId, { hostId = it }, Modifier.fillMaxWidth(), label = text(labels.hostIdLambda), singleLine = true)
    OutlinedTextField(
        password, { password = it }, Modifier.fillMaxWidth(), label = text(labels.passwordInputLambda),
        visualTransformation = PasswordVisualTransformation(), singleLine = true,
    )
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = text(labels.nameLambda), singleLine = true)
    Button({ viewModel.connect(hostId, password, name) }, content = buttonText(labels.connectLambda))
    Note(state.error)
    // A pick fills ID and password but leaves the name as typed.
    val pick = { entry: HostEntry ->
        hostId = entry.displayId
        password = viewModel.savedPassword(entry.hostId)
    }
    HostList("Saved hosts", state.savedHosts, viewModel, pick)
    HostList("Recent hosts", state.recentHosts, viewModel, pick)
}

@Composable
private fun HostList(title: String, hosts: List<HostEntry>, viewModel: ControllerViewModel, pick: (HostEntry) -> Unit) {
    if (hosts.isEmpty()) return
    Text(title, style = MaterialTheme.typography.titleMedium)
    for (entry in hosts) {
        Row(Modifier.fillMaxWidth().clickable { pick(entry) }.padding(vertical = 4.dp)) {
            Column(Modifier.weight(1f)) {
                Text(entry.title)
                // The ID shows on a second line only when it differs from the title.
                if (entry.title != entry.displayId) Text(entry.displayId, style = MaterialTheme.typography.bodySmall)
            }
            // Only saved hosts can be forgotten.
            if (entry.saved) Action("Forget ${entry.title}", true) { viewModel.forget(entry) }
        }
    }
}

/** The staff's devices when signed in, else the sign-in form. */
@Composable
fun DevicesTab(viewModel: ControllerViewModel, state: ControllerUiState) {
    // A non-empty email is the signed-in test, here and in ProfileTab.
    if (state.email.isEmpty()) {
        SignInForm(state, SignInRefOne(viewModel))
        return
    }
    // Remembered so recomposition does not create a new reference for each row.
    val connect = remember(viewModel) { ConnectDeviceRef(viewModel) }
    TextButton(remember(viewModel) { LoadDevicesRef(viewModel) }, content = buttonText(labels.refreshLambda))
    Note(state.error)
    // This text also shows after a failed load, under the error note.
    if (state.devices.isEmpty()) Text("No devices yet.")
    for (device in state.devices) DeviceRow(device, connect)
}

@Composable
private fun DeviceRow(device: DeviceEntry, connect: (DeviceEntry) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(enabled = device.online) { connect(device) }.padding(vertical = 4.dp)) {
        Text(device.name, style = MaterialTheme.typography.titleMedium)
        Text(
            listOfNotNull(
                if (device.online) "Online" else "Offline",
                device.clientName,
                device.os,
                device.lastSeenAt?.let { "last seen " + DateFormat.getDateTimeInstance().format(Date(it)) },
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Email and password; [signIn] gets both. Failures show from [ControllerUiState.signInNote]. */
@Composable
private fun SignInForm(state: ControllerUiState, signIn: (String, String) -> Unit) {
    // Unkeyed, so typed text survives recomposition and resets only when the form leaves
    // composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = text(labels.emailLambda), singleLine = true)
    OutlinedTextField(
        password, { password = it }, Modifier.fillMaxWidth(), label = text(labels.passwordLambda),
        visualTransformation = PasswordVisualTransformation(), singleLine = true,
    )
    Button({ signIn(email, password) }, content = buttonText(labels.signInLambda))
    Note(state.signInNote)
}

/** Name, email and photo, the password change and sign-out; the sign-in form when signed out. */
@Composable
fun ProfileTab(viewModel: ControllerViewModel, state: ControllerUiState) {
    if (state.email.isEmpty()) {
        SignInForm(state, SignInRefTwo(viewModel))
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held in the tab, not the view model, so the message is lost when the tab leaves.
    val pictureError = remember { mutableStateOf("") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { pickProfilePhoto(viewModel, context, uri, pictureError) }
    }
    state.avatar?.let { Image(it.asImageBitmap(), "Profile photo", Modifier.size(96.dp)) }
    Text(state.staffName, style = MaterialTheme.typography.titleLarge)
    Text(state.email)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while busy, so a second upload or removal cannot start during the first.
        Action("Change photo", !state.profileBusy) { picker.launch("image/*") }
        if (state.avatar != null) Action("Remove photo", !state.profileBusy) { viewModel.removeAvatar() }
    }
    Note(pictureError.value)
    PasswordForm(viewModel, state)
    Button({ viewModel.signOut() }, content = buttonText(labels.signOutLambda))
}

@Composable
private fun PasswordForm(viewModel: ControllerViewModel, state: ControllerUiState) {
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    val hidden = PasswordVisualTransformation()
    OutlinedTextField(current, { current = it }, Modifier.fillMaxWidth(), label = text(labels.currentPasswordLambda), visualTransformation = hidden)
    OutlinedTextField(new, { new = it }, Modifier.fillMaxWidth(), label = text(labels.newPasswordLambda), visualTransformation = hidden)
    OutlinedTextField(again, { again = it }, Modifier.fillMaxWidth(), label = text(labels.newPasswordAgainLambda), visualTransformation = hidden)
    Button(
        { viewModel.changePassword(current, new, again) }, enabled = !state.profileBusy,
        content = buttonText(labels.changePasswordLambda),
    )
    if (state.profileMessage.isNotBlank()) Text(state.profileMessage)
}

/** A text button; its content captures [text], so it is no capture-free lambda. */
@Composable
private fun Action(text: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick, enabled = enabled) { Text(text) }
}

@Composable
private fun Note(message: String) {
    // Blank means no message; error and signInNote both use "" for none.
    if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
}
