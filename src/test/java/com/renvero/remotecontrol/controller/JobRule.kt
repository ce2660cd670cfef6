package com.renvero.remotecontrol.controller

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.renvero.stubs.AndroidKeyStoreStandIn
import com.renvero.stubs.StandIns
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The app as a user runs it: the stand-in server, relay and host started first, `renvero.server`
 * pointed at them, then MainActivity. Finds fields by label and buttons by text.
 */
class JobRule {
    /**
     * Set in before(), so it is only usable inside a test.
     */
    lateinit var stand: StandIns
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Outer rule: the servers and the property exist before MainActivity starts, and are torn down
     * only after it finishes.
     */
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // The view-model factory keeps the first test's Application (and so its preferences)
            // in a static; each test's activity must get its own.
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
            // Installed before the activity launches, so the app's first key use goes to the
            // replacement key store.
            AndroidKeyStoreStandIn.install()
            stand = StandIns.start(0)
            // The app reads its server address from this property.
            System.setProperty("renvero.server", stand.url())
        }

        override fun after() {
            // Cleared so that nothing left over reaches a server that has been closed.
            System.clearProperty("renvero.server")
            stand.close()
        }
    }).around(compose)

    /**
     * The same view-model instance the activity holds.
     */
    val viewModel get() = ViewModelProvider(compose.activity)[ControllerViewModel::class.java]
    val state get() = viewModel.state.value

    /** Runs the main looper and lets the network threads work until [condition] holds. */
    fun waitFor(condition: () -> Boolean) {
        // A 15 s deadline; when it passes, check() fails the test.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Runs the main looper's queue so posted callbacks happen between checks.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Condition still not satisfied after 15 s" }
            // The short sleep gives the network threads time to work.
            Thread.sleep(20)
        }
    }

    fun shows(text: String, part: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = part)).fetchSemanticsNodes().isNotEmpty()

    fun await(text: String, part: Boolean = false) = waitFor { shows(text, part) }

    /**
     * Text fields are excluded, so a field whose label matches a button is never tapped.
     */
    fun button(text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text) and hasClickAction() and !hasSetTextAction())

    fun tap(text: String) {
        // The click action itself: a control scrolled below the fold takes no injected touch.
        button(text).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * The whole content is replaced, so an empty string clears the field.
     */
    fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    /** The activity's views, its window's root first. */
    fun views(): Sequence<View> {
        fun walk(v: View): Sequence<View> =
            sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { walk(g.getChildAt(it)) } } ?: emptySequence())
        return walk(compose.activity.window.decorView)
    }

    /** Signs in from the sign-in form of [tab] (Devices or Profile). */
    fun signIn(password: String = StandIns.STAFF_PASSWORD, tab: String = "Devices") {
        tap(tab)
        type("Email", StandIns.STAFF_EMAIL)
        type("Password", password)
        tap("Sign in")
    }

    fun connect(password: String = StandIns.HOST_PASSWORD, name: String = "") {
        type("Host ID", StandIns.HOST_ID)
        type("Password", password)
        // With an empty name, the optional field is left untouched.
        if (name.isNotEmpty()) type("Name (optional)", name)
        tap("Connect")
    }
}
