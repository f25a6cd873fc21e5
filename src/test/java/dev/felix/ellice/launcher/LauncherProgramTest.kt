/*
 * Runs the launcher's command-line entry point as a separate JVM through TestSupport.runLauncher
 * and checks exit codes and printed output for help, selftest and headless launch. Each instance
 * gets a fresh temporary user.home. The Supabase system properties are cleared after every test,
 * because the gate test sets them in this JVM to sign up an account directly. Child processes see
 * the Supabase project only through the props map passed on their command line.
 */
package dev.felix.ellice.launcher

import dev.felix.ellice.launcher.TestSupport.runLauncher
import dev.felix.ellice.launcher.TestSupport.server
import dev.felix.ellice.launcher.core.PlayerIdentity
import dev.felix.ellice.launcher.core.SessionStore
import dev.felix.ellice.launcher.core.SupabaseAuth
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** The command-line jobs, each run as the program runs it. */
class LauncherProgramTest {
    private val home = TestSupport.newHome()
    /**
     * Passed to the child JVM as -D flags, so setting them does not change this JVM's properties.
     */
    private val supabase = mapOf("ellice.supabase.url" to server.base, "ellice.supabase.anon" to server.supabase.anonKey)

    /**
     * Clears the project properties that the gate test sets in this JVM, so later tests start with
     * no project.
     */
    @AfterEach
    fun reset() = TestSupport.configureSupabase(false)

    @Test
    fun `help prints the usage line`() {
        val (code, out) = runLauncher(home, "--help")
        assertEquals(0, code)
        assertTrue(out.contains("Usage: ellice-launcher [--headless-launch] [--version <mc>] [--name <player>]"), out)
    }

    @Test
    fun `selftest fails without a Supabase project and passes with one`() {
        val (failCode, failOut) = runLauncher(home, "--selftest")
        assertEquals(1, failCode)
        assertTrue(failOut.contains("selftest config: FAIL"), failOut)
        // The versions line still prints when config fails, so selftest reports each check on its
        // own line.
        assertTrue(failOut.contains("selftest versions: OK"), failOut)

        val (okCode, okOut) = runLauncher(home, "--selftest", props = supabase)
        assertEquals(0, okCode, okOut)
        assertTrue(okOut.contains("selftest: all OK"), okOut)
    }

    @Test
    fun `headless launch starts the game with the given version and name`() {
        // Saving settings first gives the child a javaPath; without one the launch exits with 2,
        // as the next test shows.
        TestSupport.settings(home).save()
        val (code, out) = runLauncher(home, "--headless-launch", "--version", "26.1.2", "--name", "Yvonne")
        assertEquals(0, code, out)
        for (step in listOf("[resolve]", "[client]", "[libraries]", "[assets]", "[ellice]", "[fabric-api]", "[spawn]")) {
            assertTrue(out.contains(step), "$step missing in $out")
        }
        // The expected uuid is the offline one derived from the player name, in compact form.
        val uuid = PlayerIdentity.compactUuid(PlayerIdentity.offlineUuid("Yvonne"))
        assertTrue(out.contains("--username Yvonne --version 26.1.2 --uuid $uuid"), out)
        assertTrue(out.contains("Game exited with code 0."), out)
        assertTrue(Files.isRegularFile(home.resolve("game/versions/26.1.2/26.1.2.jar")))
        assertTrue(Files.isRegularFile(home.resolve("game/mods/ellice-0.4.301.jar")))
    }

    @Test
    fun `headless launch without a javaPath exits with 2`() {
        val (code, out) = runLauncher(home, "--headless-launch")
        assertEquals(2, code)
        assertTrue(out.contains("No javaPath configured"), out)
    }

    @Test
    fun `headless launch with a Supabase project stops at the gate and writes no mod`() {
        TestSupport.settings(home).save()
        // With a project but no stored session, the gate refuses the launch with exit code 1.
        val (signedOutCode, signedOut) = runLauncher(home, "--headless-launch", props = supabase)
        assertEquals(1, signedOutCode)
        assertTrue(signedOut.contains("Launch failed: Please sign in via the launcher."), signedOut)

        // Turned on in this JVM so SupabaseAuth can sign up here; the session file lands in the
        // same temporary home that the child gets as user.home.
        TestSupport.configureSupabase(true)
        val email = "gate-${System.nanoTime()}@example.com"
        SessionStore.save(SessionStore.fromAuthResponse(SupabaseAuth.signUp(email, "secret1"), email))
        val (signedInCode, signedIn) = runLauncher(home, "--headless-launch", props = supabase)
        assertEquals(1, signedInCode)
        assertTrue(signedIn.contains("Launch failed: No beta access — please redeem a beta key."), signedIn)
        // Both refusals happen before the mods folder is created.
        assertFalse(Files.exists(home.resolve("game/mods")))
    }
}
