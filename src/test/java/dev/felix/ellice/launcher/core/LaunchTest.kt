/*
 * Drives MinecraftLauncher.start against the StandInServer's release URL with settings from
 * TestSupport, waits for the spawned game process and collects its log. The tests cover a full
 * launch followed by a second version, a download whose served bytes are altered, refusals for an
 * old Java, an empty javaPath and an unknown version, and a cancel raised from the progress
 * callback. Failures before the spawn surface as exceptions thrown by start, not as exit codes.
 */
package dev.felix.ellice.launcher.core

import dev.felix.ellice.launcher.TestSupport
import dev.felix.ellice.launcher.TestSupport.server
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** The launch job: MinecraftLauncher.start against the stand-ins, with the real game stand-in started. */
class LaunchTest {
    private val home = TestSupport.newHome()
    private val releases = "${server.base}/releases"

    /**
     * Returns the game's exit code and everything onLog received; onLog ignores its first
     * argument.
     */
    private fun launch(settings: LauncherSettings, job: MinecraftLauncher.Job = MinecraftLauncher.Job(), onProgress: (Progress) -> Unit = {}): Pair<Int, String> {
        // StringBuffer is synchronized, so appends from several log pump threads stay consistent.
        val log = StringBuffer()
        val process = MinecraftLauncher.start(settings, elliceReleasesUrl = releases, job = job, onProgress = onProgress, onLog = { _, text -> log.append(text) })
        val code = process.waitFor()
        Thread.sleep(200) // let the log pumps drain
        return code to log.toString()
    }

    @Test
    fun `a launch downloads everything and starts the game, and a second version keeps one of each mod`() {
        val (code, log) = launch(TestSupport.settings(home, version = "1.21.4", name = "Xavier"))
        assertEquals(0, code, log)
        val uuid = PlayerIdentity.compactUuid(PlayerIdentity.offlineUuid("Xavier"))
        assertTrue(log.contains("stub game: Java 25"), log)
        assertTrue(log.contains("--username Xavier --version 1.21.4 --uuid $uuid --accessToken 0"), log)
        // --demo must be absent because the is_demo_user feature does not hold for this launch.
        assertFalse(log.contains("--demo"), log)
        assertTrue(log.contains("stub game session file: absent"), log)
        val game = home.resolve("game")
        assertTrue(Files.isRegularFile(game.resolve("versions/1.21.4/1.21.4.jar")))
        assertTrue(Files.isRegularFile(game.resolve("libraries/com/example/stub-natives/1.0/stub-natives-1.0-natives-linux.jar")))
        assertTrue(Files.isRegularFile(game.resolve("libraries/net/fabricmc/fabric-loader/${LOADER}/fabric-loader-$LOADER.jar")))
        // The mac-only library is skipped by its rules on this host.
        assertFalse(Files.exists(game.resolve("libraries/com/example/stub-mac-only")))
        // Asset objects sit in hash subfolders, so they are counted with walk rather than a flat
        // listing.
        assertEquals(4, Files.walk(game.resolve("assets/objects")).filter { Files.isRegularFile(it) }.count())

        val (code2, log2) = launch(TestSupport.settings(home, version = "26.1.2", name = "Yvonne"))
        assertEquals(0, code2, log2)
        // After the second launch the mods folder holds exactly one ellice jar and one fabric-api
        // jar, the latter for 26.1.2, so the first launch's jars are replaced.
        assertEquals(listOf("ellice-0.4.301.jar", "fabric-api-0.2.1+26.1.2.jar"), mods(game))
    }

    @Test
    fun `a download whose bytes do not match the served hash fails the launch`() {
        val path = "/v1/objects/26.1.2/client.jar"
        val good = server.launch.files.getValue(path)
        // Changing the last byte keeps the size but breaks the SHA-1, so the size check passes and
        // the hash check must catch it.
        server.launch.files[path] = good.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        try {
            val e = assertThrows(IllegalStateException::class.java) { launch(TestSupport.settings(home, version = "26.1.2")) }
            assertTrue(e.message!!.contains("SHA-1 mismatch"), e.message)
            assertFalse(Files.exists(home.resolve("game/versions/26.1.2/26.1.2.jar")))
        } finally {
            // Restores the served bytes because every test in the JVM shares the server.
            server.launch.files[path] = good
        }
    }

    @Test
    fun `a launch is refused before any download for a missing or old Java or an unknown version`() {
        // Needs a Java below 25 installed on the host; first throws otherwise.
        val old = JavaDetector.detect().first { it.major in 1..24 }
        val e = assertThrows(IllegalStateException::class.java) { launch(TestSupport.settings(home, javaPath = old.path)) }
        assertTrue(e.message!!.startsWith("Java 25+ required"), e.message)
        // The Java check runs before any version folder is created.
        assertFalse(Files.exists(home.resolve("game/versions")))

        assertThrows(IllegalStateException::class.java) { launch(TestSupport.settings(home, javaPath = "")) }
        val unknown = assertThrows(IllegalArgumentException::class.java) { launch(TestSupport.settings(home, version = "0.0.1")) }
        assertEquals("Unknown Minecraft version: 0.0.1", unknown.message)
    }

    @Test
    fun `a cancel during the downloads ends the launch with LaunchCancelled`() {
        val job = MinecraftLauncher.Job()
        assertThrows(MinecraftLauncher.LaunchCancelled::class.java) {
            // Cancels as soon as the client step reports progress; the exception ends the launch
            // before the mods folder exists.
            launch(TestSupport.settings(home), job) { if (it.step == "client") job.cancel() }
        }
        assertFalse(Files.exists(home.resolve("game/mods")))
    }

    private fun mods(game: Path) = game.resolve("mods").listDirectoryEntries("*.jar").map { it.name }.sorted()

    private companion object {
        const val LOADER = "0.16.14"
    }
}
