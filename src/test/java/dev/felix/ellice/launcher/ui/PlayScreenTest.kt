package dev.felix.ellice.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import dev.felix.ellice.launcher.TestSupport
import dev.felix.ellice.launcher.core.E3gg5fmorenz
import dev.felix.ellice.launcher.core.JavaDetector
import dev.felix.ellice.launcher.core.LauncherSettings
import dev.felix.ellice.launcher.core.SessionStore
import dev.felix.ellice.launcher.core.SupabaseAuth
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** The main window's play screen, driven headless through PlayScreen.App. */
@OptIn(ExperimentalTestApi::class)
class PlayScreenTest {
    /**
     * JUnit Jupiter makes a new instance per test method by default, so each test gets its own
     * fresh home.
     */
    private val home = TestSupport.newHome()

    init {
        // Reset here as well as after each test, so the first test of this class never inherits a
        // delay left by other tests.
        TestSupport.server.delayMillis = 0
    }

    @AfterEach
    fun reset() {
        TestSupport.server.delayMillis = 0
        // Undoes the sign-in gate that the two Supabase tests switch on, so later tests see an
        // ungated Play button.
        TestSupport.configureSupabase(false)
    }

    /**
     * Polls until at least one node contains the text as a substring, allowing up to 60 s by
     * default.
     */
    private fun ComposeUiTest.waitForText(text: String, timeout: Long = 60_000) =
        waitUntil(timeoutMillis = timeout) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * hasText without substring needs the whole text to be "Play", and the click action narrows
     * the match to the button, since onNode fails if several nodes match.
     */
    private fun ComposeUiTest.play() = onNode(hasText("Play") and hasClickAction()).performClick()

    @Test
    fun `the play screen launches with the edited version and name and shows the game's output`() = runComposeUiTest {
        TestSupport.settings(home).save()
        setContent { PlayScreen.App() }
        // "Show console (0)" checks that the console count starts at zero before anything has run.
        for (text in listOf("ellice", "Version", "Name", "Settings", "Show console (0)", "ellice Launcher v1.0.0")) {
            onNodeWithText(text).assertExists()
        }
        // 26.1.2 is the second version in LaunchStandIn.VERSIONS, so this launch needs that
        // version's own JSON, libraries and mod.
        onNodeWithText("1.21.4").performTextReplacement("26.1.2")
        onNodeWithText("Tester").performTextReplacement("Zoe")
        play()
        waitForText("Game exited.")
        onNodeWithText("Show console", substring = true).performClick()
        // FakeGame prints its arguments on one line, so this substring shows that the edited name
        // and version reached the game's command line.
        onNodeWithText("--username Zoe --version 26.1.2", substring = true).assertExists()
        onNodeWithText("Hide console").performClick()
        // FakeGame prints four lines (Java version, args, session file, exit code), so the console
        // count becomes 4.
        onNodeWithText("Show console (4)").assertExists()
        assertTrue(Files.readString(LauncherSettings.userDataDir().resolve("last-game.log")).contains("stub game exits with 0"))
        assertEquals("Zoe", LauncherSettings.load().playerName)
    }

    @Test
    fun `settings are saved by Save and used by the next launch, and a failed start opens the console`() = runComposeUiTest {
        TestSupport.settings(home).save()
        setContent { PlayScreen.App() }
        onNodeWithText("Settings").performClick()
        // The JVM arguments field is found by its text plus a set-text action, and
        // -Dstub.game.exitCode=3 makes FakeGame exit with code 3.
        onNode(hasSetTextAction() and hasText("JVM arguments")).performTextReplacement("-Dstub.game.exitCode=3")
        // Picks the one node that exposes SetProgress (the memory slider; onNode fails if there
        // are several) and sets it to 2048.
        onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(2048f) }
        onNodeWithText("Save").performClick()
        // Waits until the UI is idle so that the save has run before the settings file is read.
        waitForIdle()
        assertEquals("-Dstub.game.exitCode=3", LauncherSettings.load().jvmArgs)
        assertEquals(2048, LauncherSettings.load().memoryMB)

        onNodeWithText("Settings").performClick()
        onNode(hasSetTextAction() and hasText("JVM arguments")).performTextReplacement("-Dnot.saved=1")
        onNodeWithText("Close").performClick()
        // Close drops the edit: the stored arguments are still the ones saved before.
        assertEquals("-Dstub.game.exitCode=3", LauncherSettings.load().jvmArgs)

        play()
        // FakeGame exits at once (runMillis is 0 unless set), so code 3 after 0 s falls under the
        // 20-second rule and counts as a failed start.
        waitForText("Failed to start (exit code 3 after 0s) — see console.")
        // "Hide console" being present shows that the failure opened the console without a click.
        onNodeWithText("Hide console").assertExists()
    }

    @Test
    fun `a cancel during the downloads shows Cancelled and the next Play launches again`() = runComposeUiTest {
        TestSupport.settings(home).save()
        TestSupport.server.delayMillis = 1500
        setContent { PlayScreen.App() }
        play()
        waitForText("Cancel")
        onNodeWithText("Cancel").performClick()
        waitForText("Cancelled.")
        // Without the delay, the second Play must get all the way to the game's exit, which shows
        // that cancelling left nothing that blocks a relaunch.
        TestSupport.server.delayMillis = 0
        play()
        waitForText("Game exited.")
    }

    @Test
    fun `Java is detected at start and by the Detect button`() = runComposeUiTest {
        setContent { PlayScreen.App() }
        // This test saves no settings first; it waits for detection at start to store a non-blank
        // javaPath, then checks that the path really runs Java 25 or later.
        waitUntil(timeoutMillis = 30_000) { LauncherSettings.load().javaPath.isNotBlank() }
        assertTrue(JavaDetector.probe(LauncherSettings.load().javaPath)!!.major >= 25)
        onNodeWithText("Settings").performClick()
        onNodeWithText("Detect").performClick()
        waitForText("Found: Java 25", 30_000)
    }

    @Test
    fun `the update banner shows the newer release and Dismiss hides it`() = runComposeUiTest {
        TestSupport.settings(home).save()
        setContent { PlayScreen.App() }
        waitForText("Update available: 1.1.0")
        onNodeWithText("ellice-launcher_1.1.0_", substring = true).assertExists()
        onNodeWithText("Download").performClick()
        onNodeWithText("Dismiss").performClick()
        onNodeWithText("Update available", substring = true).assertDoesNotExist()
    }

    @Test
    fun `with a Supabase project the play screen is gated until the auth state allows play`() = runComposeUiTest {
        TestSupport.settings(home).save()
        TestSupport.configureSupabase(true)
        // The test owns the auth state, and the callbacks write back into it; opened counts the
        // calls to onOpenAuth.
        val auth = mutableStateOf(AuthState())
        var opened = 0
        setContent { PlayScreen.App(authState = auth.value, onAuthChanged = { auth.value = it }, onOpenAuth = { opened++ }) }
        onNodeWithText("Beta access required").assertExists()
        onNodeWithText("Beta access required.").assertExists()
        onNode(hasText("Play") and hasClickAction()).assertIsNotEnabled()
        onNodeWithText("Anmelden").performClick()
        onNodeWithText("Sign in").performClick()
        // Both the German "Anmelden" button and "Sign in" call onOpenAuth, giving 2.
        assertEquals(2, opened)

        // nanoTime keeps the address unique, because SupabaseStandIn refuses a second sign-up for
        // the same address with 422.
        val email = "chip-${System.nanoTime()}@example.com"
        SessionStore.save(SessionStore.fromAuthResponse(SupabaseAuth.signUp(email, "secret1"), email))
        // Signed in with a default entitlement: the email shows, but there is no beta yet.
        auth.value = AuthState(email, E3gg5fmorenz.Entitlement())
        onNodeWithText(email).assertExists()
        onNodeWithText("Log out").performClick()
        assertFalse(auth.value.loggedIn)
        // Log out must both report a logged-out state through onAuthChanged and delete the saved
        // session.
        assertNull(SessionStore.load())
        // Only once beta is true does the gate disappear.
        auth.value = AuthState(email, E3gg5fmorenz.Entitlement(beta = true))
        onNodeWithText("Beta access required").assertDoesNotExist()
    }

    @Test
    fun `a saved session signs the window in at start`() = runComposeUiTest {
        TestSupport.settings(home).save()
        TestSupport.configureSupabase(true)
        val email = "restart-${System.nanoTime()}@example.com"
        SessionStore.save(SessionStore.fromAuthResponse(SupabaseAuth.signUp(email, "secret1"), email))
        val auth = mutableStateOf(AuthState())
        setContent { PlayScreen.App(authState = auth.value, onAuthChanged = { auth.value = it }) }
        waitForText(email, 30_000)
        // SupabaseStandIn's my_entitlement always answers beta and free as false, so the restored
        // state holds a default entitlement and cannot play.
        assertEquals(E3gg5fmorenz.Entitlement(), auth.value.entitlement)
        assertFalse(auth.value.canPlay)
    }

    @Test
    fun `play-screen rules - auth state, session errors, log caps and the 20-second rule`() {
        // A free release allows play without sign-in, a signed-in user with no entitlement cannot
        // play, and a blank email does not count as logged in.
        assertTrue(AuthState(freeRelease = true).canPlay)
        assertFalse(AuthState(email = "a@b", entitlement = E3gg5fmorenz.Entitlement()).canPlay)
        assertFalse(AuthState(email = " ").loggedIn)

        // These private functions are reached by reflection, with the PlayScreen object itself
        // passed as the receiver.
        val isSessionError = method("isSessionError", String::class.java)
        assertTrue(isSessionError.invoke(PlayScreen, "Please sign in via the launcher.") as Boolean)
        assertTrue(isSessionError.invoke(PlayScreen, "HTTP 401") as Boolean)
        // A missing beta key is not a session error, unlike a sign-in prompt or an HTTP 401.
        assertFalse(isSessionError.invoke(PlayScreen, "No beta access — please redeem a beta key.") as Boolean)

        val lines = ArrayList<String>()
        val appendLog = method("appendLog", MutableList::class.java, String::class.java)
        appendLog.invoke(PlayScreen, lines, "a\n\n  \n" + "x".repeat(3000) + "\n")
        // Blank and whitespace-only lines are dropped, and the 3000-character line is cut to its
        // first 2000 characters.
        assertEquals(listOf("a", "x".repeat(2000)), lines)
        appendLog.invoke(PlayScreen, lines, (1..2500).joinToString("\n"))
        assertEquals(2000, lines.size)
        // 2 lines plus 2500 new ones give 2502, which is trimmed from the oldest end to 2000, so
        // "2500" stays last.
        assertEquals("2500", lines.last())

        // Int and Long map to the primitive int and long here, so the lookup needs finishGame to
        // take primitive parameters; the first MutableState passed is never inspected.
        val finishGame = method("finishGame", Int::class.java, Long::class.java, MutableState::class.java, MutableState::class.java, MutableState::class.java)
        fun finish(code: Int, seconds: Long): Pair<String, Boolean> {
            val console = mutableStateOf(false)
            val status = mutableStateOf("")
            finishGame.invoke(PlayScreen, code, seconds, mutableStateOf(true), console, status)
            return status.value to console.value
        }
        assertEquals("Failed to start (exit code 1 after 19s) — see console." to true, finish(1, 19))
        assertEquals("Game exited (code 1)." to false, finish(1, 20))
        // A non-zero exit before 20 s counts as a failed start and opens the console; at 20 s the
        // same code is a normal exit, and code 0 gives plain "Game exited.".
        assertEquals("Game exited." to false, finish(0, 1))
    }

    private fun method(name: String, vararg types: Class<*>) =
        PlayScreen::class.java.getDeclaredMethod(name, *types).apply { isAccessible = true }
}
