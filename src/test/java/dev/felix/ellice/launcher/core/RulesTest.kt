/*
 * Checks the rules under the launch, update and settings jobs: Downloader's hash and size checks
 * and its parallel runner, RuleEvaluator, argument expansion, library target building, the launch
 * plan's JVM flags, Java version parsing, version comparison and release asset choice, settings
 * coercion, and the friendly error texts. Most cases call the functions directly; the download and
 * release checks fetch what the shared StandInServer holds.
 */
package dev.felix.ellice.launcher.core

import com.google.gson.JsonParser
import dev.felix.ellice.launcher.TestSupport
import dev.felix.ellice.launcher.TestSupport.server
import dev.felix.ellice.stubs.LaunchStandIn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.Collections

/** The rules the launch, update and settings jobs rest on. */
class RulesTest {
    private val home = TestSupport.newHome()
    private val game = home.resolve("game")

    @Test
    fun `downloads are checked against size and every given hash, and only matching bytes are written`() {
        val bytes = "hello".toByteArray()
        // mismatch returns null when every given check passes; the SHA-1 is passed in upper case,
        // so its comparison ignores case.
        assertNull(Downloader.mismatch(bytes, LaunchStandIn.sha1(bytes).uppercase(), LaunchStandIn.hex("SHA-256", bytes), LaunchStandIn.hex("SHA-512", bytes), 5))
        // A null hash skips that hash and -1 skips the size check, which the next two lines rely
        // on.
        assertTrue(Downloader.mismatch(bytes, null, null, null, 6)!!.startsWith("size mismatch"))
        assertTrue(Downloader.mismatch(bytes, null, "00", null, -1)!!.startsWith("SHA-256 mismatch"))
        assertTrue(Downloader.mismatch(bytes, null, null, "00", -1)!!.startsWith("SHA-512 mismatch"))

        val served = server.launch.files.getValue("/v2/versions/loader")
        val url = "https://piston-meta.mojang.com/v2/versions/loader"
        val dest = home.resolve("dl/loader.json")
        // A failed hash check throws and leaves no file at dest.
        assertThrows(IllegalStateException::class.java) { Downloader.downloadFile(url, dest, expectedSha1 = "00") }
        assertFalse(Files.exists(dest))
        Downloader.downloadFile(url, dest, expectedSha1 = LaunchStandIn.sha1(served), expectedSize = served.size.toLong())
        assertTrue(served.contentEquals(Files.readAllBytes(dest)))
        // A file in place that passes the checks is kept without a request (this URL would 404).
        Downloader.downloadFile("https://piston-meta.mojang.com/missing", dest, expectedSize = served.size.toLong())
        // One that fails them is fetched again.
        Files.writeString(dest, "stale")
        // The stale five-byte file fails the size check, so it is fetched again and overwritten.
        Downloader.downloadFile(url, dest, expectedSize = served.size.toLong())
        assertTrue(served.contentEquals(Files.readAllBytes(dest)))
    }

    @Test
    fun `runParallel runs every item and rethrows the first failure as thrown`() {
        // A synchronized set because the four workers add to it at the same time.
        val seen = Collections.synchronizedSet(HashSet<Int>())
        val cancel = MinecraftLauncher.LaunchCancelled()
        val thrown = assertThrows(MinecraftLauncher.LaunchCancelled::class.java) {
            // Items 5, 10, 15 and 20 throw, yet all 20 run, so one failure does not stop the other
            // items.
            Downloader.runParallel((1..20).toList(), 4) { seen += it; if (it % 5 == 0) throw cancel }
        }
        // assertSame shows the very exception object thrown is rethrown, not wrapped.
        assertSame(cancel, thrown)
        assertEquals(20, seen.size)
    }

    @Test
    fun `rules start denied and the last matching rule decides`() {
        // No rules at all allows; a rule list starts denied and allows only when a matching rule
        // allows.
        assertTrue(RuleEvaluator.allows(null))
        assertTrue(RuleEvaluator.allows(listOf(RuleEvaluator.Rule())))
        // An osx condition does not match on this host, so nothing allows and the result stays
        // denied.
        assertFalse(RuleEvaluator.allows(listOf(RuleEvaluator.Rule(os = RuleEvaluator.OsCondition(name = "osx")))))
        // Both rules match on a linux host and the later disallow decides.
        assertFalse(RuleEvaluator.allows(listOf(RuleEvaluator.Rule(), RuleEvaluator.Rule("disallow", RuleEvaluator.OsCondition(name = "linux")))))
        // is_demo_user true does not match the launcher's feature flags, so the list stays denied,
        // while has_custom_resolution false matches and allows.
        assertFalse(RuleEvaluator.allows(listOf(RuleEvaluator.Rule(features = mapOf("is_demo_user" to true)))))
        assertTrue(RuleEvaluator.allows(listOf(RuleEvaluator.Rule(features = mapOf("has_custom_resolution" to false)))))
    }

    @Test
    fun `arguments expand placeholders, keep unknown ones and drop rule-guarded entries`() {
        val args = JsonParser.parseString(
            """["--name", "${'$'}{auth_player_name}", "${'$'}{unknown}",
               {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"},
               {"rules":[{"action":"allow","os":{"name":"linux"}}],"value":["-Da=${'$'}{auth_player_name}","-Db"]}]"""
        ).asJsonArray.toList()
        // A placeholder missing from the map stays as written, the demo entry is dropped by its
        // feature rule, and an array value expands into several arguments.
        assertEquals(listOf("--name", "Steve", "\${unknown}", "-Da=Steve", "-Db"), MinecraftLauncher.expandArguments(args, mapOf("auth_player_name" to "Steve")))
    }

    @Test
    fun `library targets take artifacts, Maven names and natives, and skip disallowed libraries`() {
        // Artifact takes path, url, sha1 and size, as the later sha1 and size checks on the
        // targets show.
        val art = VersionJson.Artifact("a/b/1/b-1.jar", "https://host/a/b/1/b-1.jar", "ab", 3)
        val natives = VersionJson.Artifact("n/n-natives-linux.jar", "https://host/n.jar", null, 4)
        val merged = merged(listOf(
            VersionJson.Library(name = "a:b:1", downloads = VersionJson.LibraryDownloads(art, mapOf("natives-linux" to natives)), natives = mapOf("linux" to "natives-linux")),
            VersionJson.Library(name = "net.fabricmc:loader:2", url = "https://maven.example/"),
            VersionJson.Library(name = "x:y:3"),
            VersionJson.Library(name = "mac:only:1", rules = listOf(RuleEvaluator.Rule(os = RuleEvaluator.OsCondition("osx")))),
        ))
        // Targets keep library order, with a native placed right after its library's artifact.
        val targets = MinecraftLauncher.libraryTargets(merged, game)
        // A library with downloads uses its artifact and native URLs, one with a name and url
        // builds a Maven path under that url, one with only a name falls back to the Fabric maven,
        // and the osx-only library yields no target.
        assertEquals(listOf("https://host/a/b/1/b-1.jar", "https://host/n.jar", "https://maven.example/net/fabricmc/loader/2/loader-2.jar", "https://maven.fabricmc.net/x/y/3/y-3.jar"), targets.map { it.url })
        assertEquals(game.resolve("libraries/a/b/1/b-1.jar"), targets[0].dest)
        // A target built from a Maven name has no hash and size -1, so Downloader skips both
        // checks for it.
        assertEquals(null to -1L, targets[2].sha1 to targets[2].size)
    }

    @Test
    fun `the plan caps the initial heap, appends user flags and hands over the Supabase project only when set`() {
        // jvmArgs with spaces around and between the flags is split on whitespace, keeping their
        // order.
        val settings = TestSupport.settings(home).copy(memoryMB = 512, jvmArgs = " -Dx=1   -Xmx2G ")
        val account = OfflineAuthProvider().resolveAccount(settings)
        val plan = MinecraftLauncher.buildPlan(merged(emptyList()), game, listOf(game.resolve("l.jar")), game.resolve("c.jar"), settings, account)
        // Heap flags come first: -Xmx is memoryMB, and -Xms is 512M for 512 but 1024M for 4096, as
        // the next lines check.
        assertEquals(listOf("-Xmx512M", "-Xms512M"), plan.jvmArgs.take(2))
        // User flags come last, so -Xmx2G follows the plan's -Xmx512M.
        assertEquals(listOf("-Dx=1", "-Xmx2G"), plan.jvmArgs.takeLast(2))
        assertFalse(plan.jvmArgs.any { it.startsWith("-Dellice.supabase") })
        assertEquals("-Xms1024M", MinecraftLauncher.buildPlan(merged(emptyList()), game, emptyList(), game.resolve("c.jar"), settings.copy(memoryMB = 4096), account).jvmArgs[1])
        // The Supabase url is passed to the game only while the properties are set in this JVM;
        // finally clears them so later tests see no project.
        TestSupport.configureSupabase(true)
        try {
            val withProject = MinecraftLauncher.buildPlan(merged(emptyList()), game, emptyList(), game.resolve("c.jar"), settings, account)
            assertTrue(withProject.jvmArgs.contains("-Dellice.supabase.url=${server.base}"))
        } finally {
            TestSupport.configureSupabase(false)
        }
    }

    @Test
    fun `Java versions are read from -version output and probed from the binary`() {
        // parseJavaMajor reads the quoted version from -version output, maps the 1.x scheme to x
        // and returns -1 when none is found; majorOf returns 0 for an unreadable string instead.
        assertEquals(8, MinecraftLauncher.parseJavaMajor("java version \"1.8.0_292\""))
        assertEquals(25, MinecraftLauncher.parseJavaMajor("openjdk version \"25.0.1\" 2025-10-21"))
        assertEquals(-1, MinecraftLauncher.parseJavaMajor("no java here"))
        assertEquals(8, JavaDetector.majorOf("1.8.0_292"))
        assertEquals(25, JavaDetector.majorOf("25+36"))
        assertEquals(0, JavaDetector.majorOf("abc"))
        // probe runs the binary and returns null when the path holds no Java.
        assertEquals(25, JavaDetector.probe(TestSupport.java25)!!.major)
        assertNull(JavaDetector.probe(home.resolve("no-java").toString()))
        assertEquals(25, MinecraftLauncher.probeJavaMajor(TestSupport.java25))
    }

    @Test
    fun `versions compare by number and updates need a newer tag and a fitting asset`() {
        // Parts compare as numbers, so 1000 beats 302; with equal leading parts the shorter
        // version sorts lower; and 2 sorts below rc1.
        assertTrue(ModInstaller.compareVersions("0.4.1000", "0.4.302") > 0)
        assertTrue(ModInstaller.compareVersions("1.2", "1.2.0") < 0)
        assertTrue(ModInstaller.compareVersions("2", "rc1") < 0)
        // normalizeVersion trims and drops a leading v, so isNewer compares plain numbers and
        // equal versions are not newer.
        assertEquals("1.2.3", UpdateChecker.normalizeVersion(" v1.2.3"))
        assertTrue(UpdateChecker.isNewer("v1.10.0", "1.9.9"))
        assertFalse(UpdateChecker.isNewer("v1.0.0", "1.0.0"))

        // The .deb is chosen by host architecture, an AppImage is taken when it is the only fit,
        // and an .exe alone gives null.
        val assets = listOf("app.exe", "app_arm64.deb", "app_amd64.deb").map { UpdateChecker.ReleaseAsset(it) }
        val arm = System.getProperty("os.arch").let { it.contains("aarch64") || it.contains("arm64") }
        assertEquals(if (arm) "app_arm64.deb" else "app_amd64.deb", UpdateChecker.pickAsset(assets)!!.name)
        assertEquals("x.AppImage", UpdateChecker.pickAsset(listOf(UpdateChecker.ReleaseAsset("x.AppImage")))!!.name)
        assertNull(UpdateChecker.pickAsset(listOf(UpdateChecker.ReleaseAsset("app.exe"))))

        // checkGithub returns the newer release, null when the current version is already the
        // latest, and null when the newer release has no fitting asset.
        assertEquals("1.1.0", UpdateChecker.checkGithub("ellice", "launcher", "1.0.0")!!.version)
        assertNull(UpdateChecker.checkGithub("ellice", "launcher", "1.1.0"))
        server.launch.publishRelease("ellice/windows-only", "v9.0.0", listOf("setup.exe"))
        assertNull(UpdateChecker.checkGithub("ellice", "windows-only", "1.0.0"))
    }

    @Test
    fun `settings are coerced on save and a broken file loads as defaults`() {
        // save returns the coerced settings it wrote: the name loses its space and exclamation
        // mark, memory is capped at 32768, a blank game dir falls back to the default and an empty
        // version to 26.1.2.
        val saved = LauncherSettings(playerName = "Bad Name!", memoryMB = 65536, gameDir = " ", selectedVersion = "").save()
        assertEquals("BadName", saved.playerName)
        assertEquals(32768, saved.memoryMB)
        assertEquals(LauncherSettings.defaultGameDir(), saved.gameDir)
        assertEquals("26.1.2", saved.selectedVersion)
        assertEquals(saved, LauncherSettings.load())
        // coerced raises memory below 1024 up to 1024.
        assertEquals(1024, LauncherSettings(memoryMB = 512).coerced().memoryMB)
        // A file that is not valid JSON loads as default settings instead of throwing.
        Files.writeString(LauncherSettings.settingsFile(), "{not json")
        assertEquals(LauncherSettings(), LauncherSettings.load())
    }

    @Test
    fun `mod errors are made friendly and the Fabric API file is picked by primary jar`() {
        // The text is chosen by the status in the message: 401 asks for sign-in, 403 for a beta
        // key, 404 reports no build, and anything else is wrapped around the raw message.
        assertEquals("Please sign in via the launcher.", ModInstaller.friendlyGateError("/functions/v1/get-release -> HTTP 401"))
        assertEquals("No beta access — please redeem a beta key.", ModInstaller.friendlyGateError("HTTP 403 no beta access"))
        assertEquals("No client build uploaded for this version yet.", ModInstaller.friendlyGateError("HTTP 404"))
        assertEquals("ellice download failed (boom).", ModInstaller.friendlyGateError("boom"))

        // The result comes from the release holding a primary jar, passing over notes.txt and the
        // sources jar, and carries that file's size and sha512 into FabricApiRelease.
        val json = """[{"version_number":"1","files":[{"filename":"notes.txt","url":"u0"}]},
            {"version_number":"2","files":[{"filename":"a-sources.jar","url":"u1"},{"filename":"a.jar","url":"u2","size":3,"primary":true,"hashes":{"sha512":"ff"}}]}]"""
        assertEquals(ModInstaller.FabricApiRelease("a.jar", "u2", 3, "ff"), ModInstaller.pickFabricApiFile(json))
        // Unparsable JSON and an empty list both give null rather than throwing.
        assertNull(ModInstaller.pickFabricApiFile("not json"))
        assertNull(ModInstaller.pickFabricApiFile("[]"))
    }

    /**
     * Only libraries vary; the other version fields are fixed values the tests do not inspect.
     */
    private fun merged(libraries: List<VersionJson.Library>) = VersionJson.MergedVersion(
        "1.0", "", "Main", null, null, null, libraries, VersionJson.ArgumentLists(),
    )
}
