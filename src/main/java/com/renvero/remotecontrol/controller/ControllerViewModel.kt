package com.renvero.remotecontrol.controller

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renvero.remotecontrol.core.DeviceEntry
import com.renvero.remotecontrol.core.SupportApiClient
import com.renvero.remotecontrol.core.UpdateChecker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * The controller's state holder: the staff account ([OperatorAccount] over the support API, the
 * host book and the sealed session, all kept in SharedPreferences) and the link to one host.
 *
 * The link is one WebSocket through the relay. Tile frames are drawn onto [ControllerUiState.frame];
 * H.264 frames go to [player]. Every change reaches the UI as a new [ControllerUiState].
 */
class ControllerViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * One prefs file holds both the host book ("hosts") and the sealed session ("session").
     */
    private val prefs = app.getSharedPreferences("renvero", Context.MODE_PRIVATE)
    private val api = SupportApiClient(UpdateChecker.server())
    /**
     * SharedPreferences treats putString with null as remove, so writing a null blob clears the
     * stored session.
     */
    private val account = OperatorAccount(
        api,
        HostBook({ prefs.getString(HOSTS_KEY, null) }, { prefs.edit().putString(HOSTS_KEY, it).apply() }),
        SessionStore(
            { prefs.getString(SESSION_KEY, null) },
            { blob: String? -> prefs.edit().putString(SESSION_KEY, blob).apply() },
            SecretBox.INSTANCE::seal,
            SecretBox.INSTANCE::open,
        ),
        sealLocal = SecretBox.INSTANCE::seal,
        openLocal = SecretBox.INSTANCE::open,
    )
    private val http = OkHttpClient()
    private val tiles = TileSequence()

    private val _state = MutableStateFlow(ControllerUiState())
    val state: StateFlow<ControllerUiState> = _state.asStateFlow()

    /** Decodes the host's H.264 frames; its size report sets the frame size. */
    val player = H264Player { w, h -> _state.update { it.copy(frameW = w as Int, frameH = h as Int) } }

    /** The open link; callbacks of any other socket are stale and ignored. */
    private var link: WebSocket? = null
    /**
     * At most one full-frame request is outstanding. The flag clears when a full frame arrives or
     * a new link opens.
     */
    private var fullRequested = false
    /**
     * The address the shown avatar came from. Setting it to null makes the next showAccount fetch
     * again.
     */
    private var avatarUrl: String? = null

    init {
        // Back to sign-in (the Devices tab's form) unless a host is on screen.
        account.onSessionEnded = {
            _state.update {
                // While connecting or connected, the phase is kept and only the note is set.
                val home = it.phase != ControllerPhase.Connecting && it.phase != ControllerPhase.Connected
                it.copy(signInNote = OperatorAccount.SESSION_ENDED_NOTE, phase = if (home) ControllerPhase.Devices else it.phase)
            }
            showAccount()
        }
        // When start() returns true, confirm() runs in the background and the account is shown
        // again afterwards. The call below shows the account as it stands right away.
        if (account.start()) {
            viewModelScope.launch {
                account.confirm()
                showAccount()
            }
        }
        showAccount()
    }

    // ── Navigation ──────────────────────────────────────────────────────

    /** Shows a home tab; the Devices tab loads the list when signed in. */
    fun open(phase: ControllerPhase) {
        _state.update { it.copy(phase = phase, error = "", profileMessage = "") }
        if (phase == ControllerPhase.Devices && account.signedIn) loadDevices()
    }

    /** Re-pulls the account's hosts (at most every 30 s) while the Host ID tab shows. */
    fun refreshHosts() {
        viewModelScope.launch {
            account.refresh()
            showHosts()
        }
    }

    /** The stored password of the host [hostId] names, or empty. */
    fun savedPassword(hostId: String): String =
        account.hosts.find(hostId)?.let(account::savedPassword) ?: ""

    fun forget(entry: HostEntry) {
        viewModelScope.launch {
            val failure = account.forget(entry)
            _state.update { it.copy(error = failure ?: "") }
            showHosts()
        }
    }

    // ── Account ─────────────────────────────────────────────────────────

    fun signIn(email: String, password: String) {
        viewModelScope.launch {
            // Only the email is trimmed; the password is sent as typed.
            val failure = account.signIn(email.trim(), password)
            _state.update { it.copy(signInNote = failure ?: "") }
            if (failure != null) return@launch
            showAccount()
            // showAccount comes first so the tab switches to the signed-in view before pull()
            // finishes.
            if (_state.value.phase == ControllerPhase.Devices) loadDevices()
            account.pull()
            showHosts()
        }
    }

    fun signOut() {
        viewModelScope.launch {
            account.signOut()
            _state.update { it.copy(devices = emptyList(), profileMessage = "", signInNote = "") }
            showAccount()
        }
    }

    /** Lists the account's devices; a network failure shows in `error`. */
    fun loadDevices() {
        viewModelScope.launch {
            // On failure the previous device list stays.
            val devices = try {
                api.listDevices()
            } catch (e: Exception) {
                _state.update { it.copy(error = "Could not load the devices.") }
                return@launch
            }
            _state.update { it.copy(devices = devices, error = "") }
        }
    }

    /** Changes the password once both new ones match. */
    fun changePassword(current: String, new: String, again: String) {
        // A mismatch is caught here and nothing is sent.
        if (new != again) {
            _state.update { it.copy(profileMessage = "The new passwords do not match.") }
            return
        }
        _state.update { it.copy(profileBusy = true, profileMessage = "") }
        viewModelScope.launch {
            val change = account.changePassword(current, new)
            // Signed out (the sign-in after the change failed): the tab now shows the sign-in form.
            _state.update {
                if (change.signedIn) it.copy(profileBusy = false, profileMessage = change.message)
                else it.copy(profileBusy = false, signInNote = change.message)
            }
            showAccount()
        }
    }

    /** Uploads [jpeg] as the profile photo and shows it. */
    fun setAvatar(jpeg: ByteArray) {
        _state.update { it.copy(profileBusy = true, profileMessage = "") }
        viewModelScope.launch {
            val url = api.setAvatar(jpeg)
            if (url != null) {
                // The address may stay the same for a new picture: fetch it again.
                avatarUrl = null
                // confirm() has to run before showAccount() below, which reads account.avatarUrl.
                account.confirm()
            }
            _state.update {
                it.copy(profileBusy = false, profileMessage = if (url != null) "Photo updated." else "Could not update the photo.")
            }
            showAccount()
        }
    }

    fun removeAvatar() {
        _state.update { it.copy(profileBusy = true, profileMessage = "") }
        viewModelScope.launch {
            val removed = api.removeAvatar()
            if (removed) account.confirm()
            _state.update {
                it.copy(profileBusy = false, profileMessage = if (removed) "Photo removed." else "Could not remove the photo.")
            }
            showAccount()
        }
    }

    /** Copies the account into the state and fetches the avatar when its address changed. */
    private fun showAccount() {
        _state.update { it.copy(staffName = account.name, email = account.email) }
        showHosts()
        val url = account.avatarUrl
        if (url == avatarUrl) return
        // Set before the fetch, so a second call with the same address does not fetch again.
        avatarUrl = url
        if (url == null) {
            _state.update { it.copy(avatar = null) }
            return
        }
        viewModelScope.launch {
            val bytes = api.avatar(url)
            val picture = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // Applied only if the address is still current; a newer address or a sign-out in the
            // meantime wins. A failed fetch or decode shows no picture.
            if (avatarUrl == url) _state.update { it.copy(avatar = picture) }
        }
    }

    private fun showHosts() =
        _state.update { it.copy(savedHosts = account.hosts.saved, recentHosts = account.hosts.getRecent()) }

    // ── Link ────────────────────────────────────────────────────────────

    /** Connects by Host ID and password; a given [name] saves the host. */
    fun connect(hostId: String, password: String, name: String) {
        val id = HostBook.digits(hostId)
        if (id.isEmpty()) {
            _state.update { it.copy(error = "Enter the host's ID.") }
            return
        }
        // A blank name gives no title. The label falls back from typed name, to saved title, to
        // the formatted ID.
        val title = name.trim().ifEmpty { null }
        val label = title ?: account.hosts.find(id)?.title ?: HostEntry(id).displayId
        val hello = JsonObject().apply {
            addProperty("type", "hello")
            addProperty("password", password)
        }
        // The form shows this host again if the link fails or ends.
        _state.update { it.copy(prefillHostId = HostEntry(id).displayId) }
        // The host is recorded only once it answers "ready", so a refused password saves nothing.
        openLink("${relayBase(null)}/relay?host=$id", hello, label, ControllerPhase.HostId) {
            viewModelScope.launch {
                account.hostConnected(id, password, title)
                showHosts()
            }
        }
    }

    /** Requests a session for an online device and connects with the grant's token. */
    fun connectDevice(device: DeviceEntry) {
        // Offline devices are ignored; their rows are disabled too.
        if (!device.online) return
        _state.update { it.copy(phase = ControllerPhase.Connecting, connectingLabel = device.name, error = "") }
        viewModelScope.launch {
            val grant = try {
                api.requestSession(device.id)
            } catch (e: Exception) {
                null
            }
            if (grant == null) {
                _state.update { it.copy(phase = ControllerPhase.Devices, error = "Could not start a session with ${device.name}.") }
                return@launch
            }
            // No hello is sent; only the grant's session token goes in the URL, and nothing is
            // saved on ready.
            openLink("${relayBase(grant.relayUrl)}/relay?session=${grant.sessionToken}", null, device.name, ControllerPhase.Devices) {}
        }
    }

    /** Closes the link and goes back to the Host ID tab. */
    fun disconnect() {
        // Cleared before closing, so the host's answer to the close is not taken for a drop.
        val current = link
        link = null
        // 1000 is the normal-closure code.
        current?.close(1000, null)
        player.release()
        _state.update {
            it.copy(
                phase = ControllerPhase.HostId, frame = null, frameW = 0, frameH = 0, video = false,
                smooth = false, note = "", screens = emptyList(),
            )
        }
    }

    fun pointer(kind: String, x: Float, y: Float, button: String?) = send(JsonObject().apply {
        addProperty("type", "pointer")
        addProperty("kind", kind)
        addProperty("x", x)
        addProperty("y", y)
        addProperty("button", button)
    })

    fun sendText(text: String) = send(JsonObject().apply {
        addProperty("type", "key")
        addProperty("text", text)
    })

    /** Sends a named key: Enter, Backspace, Tab or Escape. */
    fun sendKey(key: String) = send(JsonObject().apply {
        addProperty("type", "key")
        addProperty("key", key)
    })

    /** Runs [command] on the host; its output comes back as the host's monitors. */
    fun exec(command: String) = send(JsonObject().apply {
        addProperty("type", "exec")
        addProperty("command", command)
    })

    /** Asks the host for H.264 video, or back to tiles. */
    fun setSmooth(on: Boolean) {
        // Video stays on only if it was already on. Turning smooth off clears it at once, and the
        // full frame asked for below repaints the stale tile picture.
        _state.update { it.copy(smooth = on, video = on && it.video) }
        send(JsonObject().apply {
            addProperty("type", "video")
            addProperty("on", on)
        })
        if (!on) full()
    }

    /** Asks the host for a whole frame. */
    fun full() = send(JsonObject().apply { addProperty("type", "full") })

    private fun send(message: JsonObject) {
        // With no link, the message is dropped.
        link?.send(message.toString())
    }

    /** The relay's WebSocket base: the grant's relay, else the server, with http(s) as ws(s). */
    private fun relayBase(relayUrl: String?): String =
        (relayUrl ?: UpdateChecker.server()).trimEnd('/').replaceFirst(Regex("^http"), "ws")

    private fun openLink(url: String, hello: JsonObject?, label: String, back: ControllerPhase, onReady: () -> Unit) {
        // Replacing link makes the old socket's callbacks fail the identity checks below.
        link?.cancel()
        player.release()
        tiles.reset()
        fullRequested = false
        _state.update {
            it.copy(
                phase = ControllerPhase.Connecting, connectingLabel = label, error = "", note = "", frame = null,
                frameW = 0, frameH = 0, video = false, smooth = false, screens = emptyList(),
            )
        }
        link = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Sent only on this socket, so it needs no check against link.
                if (hello != null) webSocket.send(hello.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (webSocket !== link) return
                // Text that is not a JSON object, and unknown types, are ignored.
                val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
                when (json.get("type")?.asString) {
                    "ready" -> {
                        _state.update { it.copy(phase = ControllerPhase.Connected) }
                        onReady()
                    }
                    "denied" -> {
                        val reason = json.get("reason")?.asString ?: "The host refused the connection."
                        drop(webSocket, back, reason)
                    }
                    "exec" -> {
                        val output = json.get("output")?.asString ?: ""
                        _state.update { it.copy(screens = Screens.INSTANCE.parse(output)) }
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (webSocket === link) onFrame(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                drop(webSocket, back, "The host closed the connection.")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                drop(webSocket, back, "The connection to the host dropped.")
            }
        })
    }

    /** Ends the link [webSocket] if it is the current one and shows [reason] on the [back] tab. */
    private fun drop(webSocket: WebSocket, back: ControllerPhase, reason: String) {
        if (webSocket !== link) return
        link = null
        webSocket.close(1000, null)
        // Launched to move release() onto the main dispatcher, where feed() also runs, so the two
        // never overlap.
        viewModelScope.launch { player.release() }
        _state.update {
            it.copy(phase = back, error = reason, frame = null, video = false, smooth = false, screens = emptyList())
        }
    }

    /** Feeds H.264 to the player, or draws a tile frame's PNG rects onto the frame bitmap. */
    private fun onFrame(bytes: ByteArray) {
        if (h264.isH264(bytes)) {
            // Mirrors smooth, so a stray H.264 frame after smooth is off does not set video.
            _state.update { it.copy(video = it.smooth) }
            viewModelScope.launch { player.feed(bytes) }
            return
        }
        val frame = tileFrames.parse(bytes) ?: return
        val holes = tiles.accept(frame)
        if (frame.full) fullRequested = false
        // Only one full frame is requested until one arrives, however many frames with holes come
        // in.
        if (holes && !fullRequested) {
            fullRequested = true
            full()
        }
        val current = _state.value.frame
        // A bitmap of the same size is reused so tiles paint over the last picture; a size change
        // starts from a blank one.
        val bitmap = current?.takeIf { it.width == frame.width && it.height == frame.height }
            ?: Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (rect in frame.rects) {
            // offset and length index into this message's bytes. A tile that does not decode is
            // skipped.
            val tile = BitmapFactory.decodeByteArray(bytes, rect.offset, rect.length) ?: continue
            canvas.drawBitmap(tile, null, Rect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height), null)
            tile.recycle()
        }
        _state.update {
            // frameTick changes every time, so the state differs even though the same bitmap
            // object is redrawn; StateFlow skips equal values.
            it.copy(
                frame = bitmap,
                frameW = if (it.video) it.frameW else frame.width,
                frameH = if (it.video) it.frameH else frame.height,
                frameTick = it.frameTick + 1,
                note = if (holes) "Part of the picture is missing; asking the host for a full frame." else "",
            )
        }
    }

    override fun onCleared() {
        // cancel() rather than close(), since nothing waits for the host's answer once the view
        // model is gone.
        link?.cancel()
        link = null
        player.release()
    }

    private companion object {
        const val HOSTS_KEY = "hosts"
        const val SESSION_KEY = "session"

        // The Java classes hold these on static fields that share the name of their nested class.
        val h264: H264Player.Companion = H264Player.Companion
        val tileFrames: TileFrame.Companion = TileFrame.Companion
    }
}
