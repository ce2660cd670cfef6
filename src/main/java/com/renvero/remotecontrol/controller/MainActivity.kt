/*
 * Starts the controller app's UI. The activity sets Compose content: a Material theme and a
 * full-size Surface that holds ControllerShell and, composed after it, UpdateGate for the
 * "controller" product. ControllerShell reads the view model's state and picks the screen from its
 * phase: a waiting screen while Connecting, RemoteView once Connected, and HomeScreens otherwise.
 */
package com.renvero.remotecontrol.controller

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renvero.remotecontrol.core.UpdateGate

/** The app's start: the update check and the screen of the current [ControllerPhase]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // viewModel() returns the activity-scoped instance, so the same view model and
                    // its state survive recreation such as rotation.
                    ControllerShell(viewModel())
                    UpdateGate("controller")
                }
            }
        }
    }
}

/** Home tabs, the connecting screen, or the remote view, by phase. */
@Composable
fun ControllerShell(viewModel: ControllerViewModel) {
    // Each new state recomposes the shell, so a change of phase swaps the screen.
    val state by viewModel.state.collectAsState()
    when (state.phase) {
        ControllerPhase.Connecting -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text("Connecting to ${state.connectingLabel}…")
            // Cancel ends the attempt through disconnect, the same call as RemoteView's Disconnect
            // button.
            TextButton(viewModel::disconnect) { Text("Cancel") }
        }
        ControllerPhase.Connected -> RemoteView(viewModel, state)
        else -> HomeScreens(viewModel, state)
    }
}
