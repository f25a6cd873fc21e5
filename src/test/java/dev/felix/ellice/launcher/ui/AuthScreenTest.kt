/*
 * Drives AuthScreen.AuthWindowContent headless with the Compose UI test runner, holding AuthState
 * in a mutableStateOf that the screen's callback replaces, so assertions can read what the screen
 * reported. showAuth turns the Supabase project on before composing; reset turns it off after each
 * test. The flows run against the StandInServer: account creation, sign-out and sign-in, a refused
 * beta key, and the beta-active card.
 */
package dev.felix.ellice.launcher.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import dev.felix.ellice.launcher.TestSupport
import dev.felix.ellice.launcher.core.E3gg5fmorenz
import dev.felix.ellice.launcher.core.SessionStore
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.system.measureTimeMillis

/** The sign-in window, driven headless through AuthScreen.AuthWindowContent. */
@OptIn(ExperimentalTestApi::class)
class AuthScreenTest {
    init {
        TestSupport.newHome()
    }

    @AfterEach
    fun reset() = TestSupport.configureSupabase(false)

    /**
     * Reading state.value inside setContent makes the screen recompose with each state the
     * callback sets.
     */
    private val state = mutableStateOf(AuthState())

    private fun ComposeUiTest.showAuth() {
        TestSupport.configureSupabase(true)
        setContent { AuthScreen.AuthWindowContent(state.value) { state.value = it } }
    }

    /**
     * Polls for up to 20 seconds for any node containing the text, because the screen reports
     * results after the click returns.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.fill(email: String, password: String) {
        // Fields are found by their label text and replaced whole, so each fill overwrites the
        // previous values.
        onNode(hasSetTextAction() and hasText("Email")).performTextReplacement(email)
        onNode(hasSetTextAction() and hasText("Password")).performTextReplacement(password)
    }

    /**
     * Matches only clickable nodes, so a plain label with the same text is not picked.
     */
    private fun ComposeUiTest.button(text: String) = onNode(hasText(text) and hasClickAction())

    @Test
    fun `without a project the not-configured card shows`() = runComposeUiTest {
        setContent { AuthScreen.AuthWindowContent(AuthState()) {} }
        onNodeWithText("Sign-in not configured").assertExists()
        button("Sign in").assertDoesNotExist()
    }

    @Test
    fun `accounts are created, signed out and signed in, and a wrong password shows the error`() = runComposeUiTest {
        showAuth()
        val email = "ui-${System.nanoTime()}@example.com"
        // An email without @ disables Create account, and a five-character password disables Sign
        // in.
        fill(email.replace("@", ""), "secret1")
        button("Create account").assertIsNotEnabled()
        fill(email, "short")
        button("Sign in").assertIsNotEnabled()
        fill(email, "secret1")
        onNodeWithText("Show").performClick()
        onNodeWithText("Hide").assertExists()
        button("Create account").performClick()
        waitForText("Registered and signed in.")
        onNodeWithText(email).assertExists()
        assertEquals(email, SessionStore.load()!!.email)

        // The server answers slowly; the click must not wait for it.
        TestSupport.server.delayMillis = 3000
        // Only performClick is timed; the delay is reset right after so the later waits are not
        // slowed.
        val took = measureTimeMillis { button("Sign out").performClick() }
        TestSupport.server.delayMillis = 0
        assertTrue(took < 3000, "sign-out waited $took ms for the server")
        waitForText("Signed out.")
        // Once the status shows, the stored session is gone.
        assertNull(SessionStore.load())
        fill(email, "wrong-password")
        button("Sign in").performClick()
        waitForText("Error:")
        // The failed sign-in leaves the state logged out.
        assertFalse(state.value.loggedIn)
        fill(email, "secret1")
        button("Sign in").performClick()
        waitForText("Signed in as $email.")
        assertEquals(email, state.value.email)
    }

    @Test
    fun `a beta key is refused with the friendly message and the status says no access`() = runComposeUiTest {
        showAuth()
        fill("key-${System.nanoTime()}@example.com", "secret1")
        button("Create account").performClick()
        waitForText("Registered and signed in.")
        onNode(hasSetTextAction() and hasText("Beta key")).performTextReplacement("abc")
        // Redeem stays disabled for a three-letter key and enables at seven letters.
        button("Redeem").assertIsNotEnabled()
        onNode(hasSetTextAction() and hasText("Beta key")).performTextReplacement("abcdefg")
        button("Redeem").assertIsEnabled().performClick()
        waitForText("Error: Invalid key — please check.")
        button("Check status").performClick()
        waitForText("No beta access yet.")
        // Checking status after the refused key yields the default Entitlement.
        assertEquals(E3gg5fmorenz.Entitlement(), state.value.entitlement)
    }

    @Test
    fun `a granting entitlement shows the beta-active card`() = runComposeUiTest {
        // The state is set before composing, so a beta Entitlement shows the beta-active card and
        // no Redeem button without any server call.
        state.value = AuthState("a@example.com", E3gg5fmorenz.Entitlement(beta = true))
        showAuth()
        onNodeWithText("Beta active").assertExists()
        button("Redeem").assertDoesNotExist()
    }
}
