/*
 * Checks sign-in against the StandInServer's Supabase endpoints: when the project counts as
 * configured, when a stored AuthSession is usable, password checks and the session file's
 * permissions, token refresh with its three outcomes, and entitlement and redeem error texts. The
 * constructor gives each instance a fresh home and turns the project on; reset turns it off after
 * every test, which also undoes tests that change the properties themselves.
 */
package dev.felix.ellice.launcher.core

import dev.felix.ellice.launcher.TestSupport
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/** Sign-in rules: the project settings, the stored session and its refresh, entitlement errors. */
class SessionTest {
    init {
        TestSupport.newHome()
        TestSupport.configureSupabase(true)
    }

    @AfterEach
    fun reset() = TestSupport.configureSupabase(false)

    /**
     * A nanoTime-based email keeps each sign-up unique on the shared server.
     */
    private fun signUp(): Pair<String, SupabaseAuth.AuthResponse> {
        val email = "user-${System.nanoTime()}@example.com"
        return email to SupabaseAuth.signUp(email, "secret1")
    }

    @Test
    fun `the project counts as configured only with both url and key`() {
        // restUrl appends the path under rest/v1 of the configured base url.
        assertEquals("${TestSupport.server.base}/rest/v1/rpc/x", Egg48tbg7upo.restUrl("rpc/x"))
        System.clearProperty("ellice.supabase.anon")
        // Removing only the key is enough to count as not configured.
        assertFalse(Egg48tbg7upo.isConfigured())
    }

    @Test
    fun `a session is usable only with a token and more than a minute left`() {
        val now = 1_000_000L
        // Usable needs strictly more than 60 000 ms left: 61 000 passes, exactly 60 000 fails, and
        // an empty token fails whatever its expiry.
        assertTrue(AuthSession("t", expiresAtMs = now + 61_000).isUsable(now))
        assertFalse(AuthSession("t", expiresAtMs = now + 60_000).isUsable(now))
        assertFalse(AuthSession("", expiresAtMs = now + 600_000).isUsable(now))
    }

    @Test
    fun `sign-in checks the password and the session file is owner-only`() {
        val (email, auth) = signUp()
        assertThrows(IllegalStateException::class.java) { SupabaseAuth.signIn(email, "wrong-password") }
        val signedIn = SupabaseAuth.signIn(email, "secret1")
        SessionStore.save(SessionStore.fromAuthResponse(signedIn, email))
        assertEquals(signedIn.accessToken, SessionStore.validAccessToken())
        assertEquals(email, SupabaseAuth.getUser(signedIn.accessToken).email)
        // The session file is readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(SessionStore.file())))
        // Each sign-in issues a new access token.
        assertNotEquals(auth.accessToken, signedIn.accessToken)
    }

    @Test
    fun `an expired token is refreshed, a refused refresh clears the session and a failed one keeps it`() {
        val (email, auth) = signUp()
        // Expiry 0 forces validAccessToken to refresh, which stores the new token and keeps the
        // email.
        SessionStore.save(AuthSession(auth.accessToken, auth.refreshToken, 0, email))
        val fresh = SessionStore.validAccessToken()!!
        assertNotEquals(auth.accessToken, fresh)
        assertEquals(email, SessionStore.load()!!.email)
        assertTrue(SessionStore.load()!!.isUsable())

        SessionStore.save(AuthSession("expired", auth.refreshToken, 0, email)) // already used once
        // A refresh the server refuses returns null and removes the stored session.
        assertNull(SessionStore.validAccessToken())
        assertNull(SessionStore.load())

        SessionStore.save(AuthSession("expired", "any", 0, email))
        // Port 9 on localhost makes the refresh fail to connect; that failure returns null but
        // keeps the session, unlike a refusal.
        System.setProperty("ellice.supabase.url", "http://127.0.0.1:9")
        assertNull(SessionStore.validAccessToken())
        assertEquals("expired", SessionStore.load()!!.accessToken)
    }

    @Test
    fun `the entitlement never grants and redeem errors are made friendly`() {
        val (_, auth) = signUp()
        // A fresh account's check equals the default Entitlement, while a free Entitlement reports
        // allowed, as the last line shows.
        assertEquals(E3gg5fmorenz.Entitlement(), E3gg5fmorenz.check(auth.accessToken))
        assertFalse(E3gg5fmorenz.isFreeRelease())
        assertEquals("Invalid key — please check.", assertThrows(IllegalStateException::class.java) {
            E3gg5fmorenz.redeem(auth.accessToken, "ABCDEFG")
        }.message)
        // The padded key has seven characters like ABCDEFG, so the length check must run on the
        // trimmed key.
        assertThrows(IllegalArgumentException::class.java) { E3gg5fmorenz.redeem(auth.accessToken, "  ABC  ") }
        // Already used maps to already redeemed; HTTP 401 with not authenticated asks for sign-in,
        // a bare 401 reports an expired session, and anything else is wrapped.
        assertEquals("This key was already redeemed.", E3gg5fmorenz.friendlyRedeemError("key already used"))
        assertEquals("Please sign in first.", E3gg5fmorenz.friendlyRedeemError("HTTP 401 not authenticated"))
        assertEquals("Session expired — please sign in again.", E3gg5fmorenz.friendlyRedeemError("HTTP 401"))
        assertEquals("Redeem failed (x).", E3gg5fmorenz.friendlyRedeemError("x"))
        assertTrue(E3gg5fmorenz.Entitlement(free = true).allowed)
    }
}
