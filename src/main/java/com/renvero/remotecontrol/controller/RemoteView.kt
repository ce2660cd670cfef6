package com.renvero.remotecontrol.controller

import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt

/** Labels of the key bar's buttons and the key names the protocol sends for them. */
private val KEYS =
    listOf("Enter" to "Enter", "Backspace" to "Backspace", "Tab" to "Tab", "Esc" to "Escape")

/**
 * The remote screen, shown while the phase is Connected: the host's picture (tiles drawn from
 * [ControllerUiState.frame], or H.264 on a TextureView while [ControllerUiState.video]) under
 * zoom, pan and pointer gestures, with the host's label and the actions above it and the key bar
 * while the keyboard is open. Keeps the screen on while shown; system back disconnects.
 */
@Suppress("UNCHECKED_CAST") // RemoteViewCall is a raw Function0
@Composable
fun RemoteView(viewModel: ControllerViewModel, state: ControllerUiState) {
    val view = LocalView.current
    val ime = LocalSoftwareKeyboardController.current
    val haptics = LocalHapticFeedback.current
    val trackpadState = remember { mutableStateOf(false) }
    val viewportState = remember { mutableStateOf(Viewport()) }
    // Index of the chosen monitor; -1 is none.
    val screenState = remember { mutableIntStateOf(-1) }
    val cursorState = remember { mutableStateOf(Offset(0.5f, 0.5f)) }
    val menuOpen = remember { mutableStateOf(false) }
    var keyBar by remember { mutableStateOf(false) }
    val keyFocus = remember { FocusRequester() }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // rememberUpdatedState lets the remembered gesture handler always call the current viewModel's
    // pointer without being rebuilt.
    val pointerState =
        rememberUpdatedState<(String, Float, Float, String?) -> Unit>(viewModel::pointer)
    // Remembered so these lambdas keep their identity across recompositions. showIme is keyed on
    // ime so it always holds the current keyboard controller.
    val openMenu = remember { RemoteViewCall(0, menuOpen) as () -> Unit }
    val closeMenu = remember { RemoteViewCall(1, menuOpen) as () -> Unit }
    val showIme = remember(ime) { RemoteViewCall(2, ime) as () -> Unit }
    // Read here so a toggle recomposes and rebuilds the gesture handler, which is keyed on it.
    val trackpad = trackpadState.value
    // Remembered, so a new tile (a recomposition) keeps the gesture handler running.
    val layout = remember(viewSize, state.frameW, state.frameH) {
        FrameLayout(viewSize.width.toFloat(), viewSize.height.toFloat(), state.frameW, state.frameH)
    }
    // A new handler is made whenever the layout, the mode or the haptics change, because it holds
    // all three.
    val gestures = remember(layout, trackpad, haptics) {
        PointerGestureHandler(
            layout, trackpadState, viewportState, screenState, cursorState, pointerState, haptics,
        )
    }

    // The screen stays on from the moment this appears. The returned disposable runs when it
    // leaves composition or the view changes.
    DisposableEffect(view) {
        view.keepScreenOn = true
        ScreenKeepOnDisposable(view)
    }
    // Keyed on Unit, so it runs once each time the remote screen enters composition, not on every
    // new state.
    LaunchedEffect(Unit) { viewModel.exec(Screens.INSTANCE.command()) }
    // Any back that the key bar's handler does not take ends the session.
    BackHandler { viewModel.disconnect() }
    // Registered later, so it goes first: back closes the key bar before it disconnects.
    BackHandler(enabled = keyBar) { keyBar = false }

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                state.connectingLabel, Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The Screens button appears only once the host has reported its monitors.
            if (state.screens.isNotEmpty()) {
                Box {
                    TextButton(onClick = openMenu) { Text("Screens") }
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = closeMenu) {
                        state.screens.forEachIndexed { i, rect ->
                            DropdownMenuItem(
                                text = { Text("Screen ${i + 1}") },
                                onClick = {
                                    screenState.intValue = i
                                    viewportState.value = layout.fitRect(rect)
                                    closeMenu()
                                },
                                leadingIcon = if (i == screenState.intValue) {
                                    { Icon(Icons.Default.Check, contentDescription = null) }
                                } else {
                                    null
                                },
                            )
                        }
                    }
                }
            }
            TextButton(onClick = viewModel::disconnect) { Text("Disconnect") }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilterChip(
                selected = trackpad, onClick = { trackpadState.value = !trackpad },
                label = { Text("Trackpad") },
            )
            FilterChip(
                selected = state.smooth, onClick = { viewModel.setSmooth(!state.smooth) },
                label = { Text("Smooth") },
            )
            // Opens the key bar, or brings the keyboard back to its field once it is open.
            TextButton(onClick = {
                if (keyBar) {
                    keyFocus.requestFocus()
                    showIme()
                } else {
                    keyBar = true
                }
            }) { Text("Keyboard") }
        }
        // Blank notes take no space.
        if (state.note.isNotBlank()) {
            Text(
                state.note, Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The key bar exists only while open. Leaving composition runs its DisposableEffect, which
        // is how closing it hides the keyboard.
        if (keyBar) KeyBar(viewModel, ime, keyFocus, showIme)
        // pointerInput is keyed on layout and trackpad, so its coroutine restarts with the new
        // geometry or mode instead of working on a stale one.
        Box(
            Modifier.weight(1f).fillMaxWidth().clipToBounds().background(Color.Black)
                .onSizeChanged { viewSize = it }
                .pointerInput(layout, trackpad, gestures),
        ) {
            if (!state.video) {
                Canvas(Modifier.fillMaxSize()) {
                    // The bitmap is drawn on in place: reading the tick redraws for each new tile.
                    state.frameTick
                    val frame = state.frame
                    // Until a frame arrives and the layout is valid, only the black background
                    // shows.
                    if (frame == null || !layout.valid) return@Canvas
                    val v = viewportState.value
                    // drawImage takes integer offset and size, so the float rectangle is rounded
                    // here.
                    val left = layout.left(v).roundToInt()
                    val top = layout.top(v).roundToInt()
                    val dst = IntSize(layout.width(v).roundToInt(), layout.height(v).roundToInt())
                    drawImage(
                        frame.asImageBitmap(), dstOffset = IntOffset(left, top), dstSize = dst,
                    )
                }
            }
            // In smooth mode the TextureView is shown even without video. It is composed after the
            // tile Canvas, so it sits on top of it.
            if (state.video || state.smooth) {
                AndroidView(
                    factory = { context ->
                        TextureView(context).apply {
                            // The factory runs only once per view, so the player is read only when
                            // the TextureView is created.
                            surfaceTextureListener = PlayerSurfaceListener(viewModel.player)
                        }
                    },
                    modifier = Modifier.overFrame(layout, viewportState),
                )
            }
            // Drawn last so the cursor stays above both picture layers.
            if (trackpad) {
                Canvas(Modifier.fillMaxSize()) {
                    if (!layout.valid) return@Canvas
                    val c = cursorState.value
                    val at = layout.toView(viewportState.value, c.x, c.y)
                    val center = Offset(at.first, at.second)
                    // A white dot with a black ring stays visible on both light and dark pictures.
                    val radius = 6.dp.toPx()
                    drawCircle(Color.White, radius, center)
                    drawCircle(Color.Black, radius, center, style = Stroke(2.dp.toPx()))
                }
            }
        }
    }
}

/**
 * Lays the child out at the fitted frame size and scales and moves it to the frame's rectangle
 * for the current viewport, so a pinch changes only the layer, not the layout. Before the frame
 * size is known the child fills the box.
 */
private fun Modifier.overFrame(frame: FrameLayout, viewport: State<Viewport>) =
    layout { measurable, constraints ->
        val fitted = Viewport()
        // Measured at the size of the default Viewport(), which depends only on the frame. Zoom
        // changes therefore never re-measure.
        val w = if (frame.valid) frame.width(fitted).roundToInt() else constraints.maxWidth
        val h = if (frame.valid) frame.height(fitted).roundToInt() else constraints.maxHeight
        val placeable = measurable.measure(Constraints.fixed(w, h))
        layout(w, h) { placeable.place(0, 0) }
    }.graphicsLayer {
        // Viewport is read inside the layer block, so a pinch or pan invalidates only this layer,
        // not layout.
        if (!frame.valid) return@graphicsLayer
        val v = viewport.value
        // Scaling about the top-left corner keeps left(v) and top(v) as the picture's corner, as
        // the Canvas uses them.
        transformOrigin = TransformOrigin(0f, 0f)
        scaleX = v.zoom
        scaleY = v.zoom
        translationX = frame.left(v)
        translationY = frame.top(v)
    }

/**
 * The key bar: a field whose committed text goes to the host as it is typed (an IME's composing
 * word waits until committed), and buttons for the keys a soft keyboard lacks. Focuses its field
 * and shows the soft keyboard when it opens; hides the keyboard when it closes.
 */
@Composable
private fun KeyBar(
    viewModel: ControllerViewModel,
    ime: SoftwareKeyboardController?,
    focus: FocusRequester,
    showIme: () -> Unit,
) {
    var text by remember { mutableStateOf(TextFieldValue()) }
    // Keyed on ime, so a new controller gets its own disposable.
    DisposableEffect(ime) { KeyBarImeDisposable(ime) }
    // Runs once when the bar opens. Focus comes first, so the keyboard attaches to this field.
    LaunchedEffect(Unit) {
        focus.requestFocus()
        showIme()
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        TextField(
            value = text,
            onValueChange = {
                if (it.composition == null && it.text.isNotEmpty()) {
                    viewModel.sendText(it.text)
                    text = TextFieldValue()
                } else {
                    text = it
                }
            },
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            label = { Text("Type here") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            // The keyboard's own action key is Enter on the host, after any word still composing.
            keyboardActions = KeyboardActions(onSend = {
                if (text.text.isNotEmpty()) viewModel.sendText(text.text)
                text = TextFieldValue()
                viewModel.sendKey("Enter")
            }),
        )
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Each button shows its label and sends the key name, e.g. "Esc" sends "Escape".
            for ((label, key) in KEYS) {
                TextButton(onClick = { viewModel.sendKey(key) }) { Text(label) }
            }
        }
    }
}
