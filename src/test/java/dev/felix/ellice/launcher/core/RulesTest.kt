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
        assertNull(Eg90roa3dgx5.mismatch(bytes, LaunchStandIn.sha1(bytes).uppercase(), LaunchStandIn.hex("SHA-256", bytes), LaunchStandIn.hex("SHA-512", bytes), 5))
        assertTrue(Eg90roa3dgx5.mismatch(bytes, null, null, null, 6)!!.startsWith("size mismatch"))
        assertTrue(Eg90roa3dgx5.mismatch(bytes, null, "00", null, -1)!!.startsWith("SHA-256 mismatch"))
        assertTrue(Eg90roa3dgx5.mismatch(bytes, null, null, "00", -1)!!.startsWith("SHA-512 mismatch"))

        val served = server.launch.files.getValue("/v2/versions/loader")
        val url = "https://piston-meta.mojang.com/v2/versions/loader"
        val dest = home.resolve("dl/loader.json")
        assertThrows(IllegalStateException::class.java) { Eg90roa3dgx5.downloadFile(url, dest, expectedSha1 = "00") }
        assertFalse(Files.exists(dest))
        Eg90roa3dgx5.downloadFile(url, dest, expectedSha1 = LaunchStandIn.sha1(served), expectedSize = served.size.toLong())
        assertTrue(served.contentEquals(Files.readAllBytes(dest)))
        // A file in place that passes the checks is kept without a request (this URL would 404).
        Eg90roa3dgx5.downloadFile("https://piston-meta.mojang.com/missing", dest, expectedSize = served.size.toLong())
        // One that fails them is fetched again.
        Files.writeString(dest, "stale")
        Eg90roa3dgx5.downloadFile(url, dest, expectedSize = served.size.toLong())
        assertTrue(served.contentEquals(Files.readAllBytes(dest)))
    }

    @Test
    fun `runParallel runs every item and rethrows the first failure as thrown`() {
        val seen = Collections.synchronizedSet(HashSet<Int>())
        val cancel = Ec0pjx95c8cu.LaunchCancelled()
        val thrown = assertThrows(Ec0pjx95c8cu.LaunchCancelled::class.java) {
            Eg90roa3dgx5.runParallel((1..20).toList(), 4) { seen += it; if (it % 5 == 0) throw cancel }
        }
        assertSame(cancel, thrown)
        assertEquals(20, seen.size)
    }

    @Test
    fun `rules start denied and the last matching rule decides`() {
        assertTrue(Eactp2i5ibz9.allows(null))
        assertTrue(Eactp2i5ibz9.allows(listOf(Eactp2i5ibz9.Rule())))
        assertFalse(Eactp2i5ibz9.allows(listOf(Eactp2i5ibz9.Rule(os = Eactp2i5ibz9.OsCondition(name = "osx")))))
        assertFalse(Eactp2i5ibz9.allows(listOf(Eactp2i5ibz9.Rule(), Eactp2i5ibz9.Rule("disallow", Eactp2i5ibz9.OsCondition(name = "linux")))))
        assertFalse(Eactp2i5ibz9.allows(listOf(Eactp2i5ibz9.Rule(features = mapOf("is_demo_user" to true)))))
        assertTrue(Eactp2i5ibz9.allows(listOf(Eactp2i5ibz9.Rule(features = mapOf("has_custom_resolution" to false)))))
    }

    @Test
    fun `arguments expand placeholders, keep unknown ones and drop rule-guarded entries`() {
        val args = JsonParser.parseString(
            """["--name", "${'$'}{auth_player_name}", "${'$'}{unknown}",
               {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"},
               {"rules":[{"action":"allow","os":{"name":"linux"}}],"value":["-Da=${'$'}{auth_player_name}","-Db"]}]"""
        ).asJsonArray.toList()
        assertEquals(listOf("--name", "Steve", "\${unknown}", "-Da=Steve", "-Db"), Ec0pjx95c8cu.expandArguments(args, mapOf("auth_player_name" to "Steve")))
    }

    @Test
    fun `library targets take artifacts, Maven names and natives, and skip disallowed libraries`() {
        val art = Ed31hft635hk.Artifact("a/b/1/b-1.jar", "https://host/a/b/1/b-1.jar", "ab", 3)
        val natives = Ed31hft635hk.Artifact("n/n-natives-linux.jar", "https://host/n.jar", null, 4)
        val merged = merged(listOf(
            Ed31hft635hk.Library(name = "a:b:1", downloads = Ed31hft635hk.LibraryDownloads(art, mapOf("natives-linux" to natives)), natives = mapOf("linux" to "natives-linux")),
            Ed31hft635hk.Library(name = "net.fabricmc:loader:2", url = "https://maven.example/"),
            Ed31hft635hk.Library(name = "x:y:3"),
            Ed31hft635hk.Library(name = "mac:only:1", rules = listOf(Eactp2i5ibz9.Rule(os = Eactp2i5ibz9.OsCondition("osx")))),
        ))
        val targets = Ec0pjx95c8cu.libraryTargets(merged, game)
        assertEquals(listOf("https://host/a/b/1/b-1.jar", "https://host/n.jar", "https://maven.example/net/fabricmc/loader/2/loader-2.jar", "https://maven.fabricmc.net/x/y/3/y-3.jar"), targets.map { it.url })
        assertEquals(game.resolve("libraries/a/b/1/b-1.jar"), targets[0].dest)
        assertEquals(null to -1L, targets[2].sha1 to targets[2].size)
    }

    @Test
    fun `the plan caps the initial heap, appends user flags and hands over the Supabase project only when set`() {
        val settings = TestSupport.settings(home).copy(memoryMB = 512, jvmArgs = " -Dx=1   -Xmx2G ")
        val account = Ejo7pynabujr().resolveAccount(settings)
        val plan = Ec0pjx95c8cu.buildPlan(merged(emptyList()), game, listOf(game.resolve("l.jar")), game.resolve("c.jar"), settings, account)
        assertEquals(listOf("-Xmx512M", "-Xms512M"), plan.jvmArgs.take(2))
        assertEquals(listOf("-Dx=1", "-Xmx2G"), plan.jvmArgs.takeLast(2))
        assertFalse(plan.jvmArgs.any { it.startsWith("-Dellice.supabase") })
        assertEquals("-Xms1024M", Ec0pjx95c8cu.buildPlan(merged(emptyList()), game, emptyList(), game.resolve("c.jar"), settings.copy(memoryMB = 4096), account).jvmArgs[1])
        TestSupport.configureSupabase(true)
        try {
            val withProject = Ec0pjx95c8cu.buildPlan(merged(emptyList()), game, emptyList(), game.resolve("c.jar"), settings, account)
            assertTrue(withProject.jvmArgs.contains("-Dellice.supabase.url=${server.base}"))
        } finally {
            TestSupport.configureSupabase(false)
        }
    }

    @Test
    fun `Java versions are read from -version output and probed from the binary`() {
        assertEquals(8, Ec0pjx95c8cu.parseJavaMajor("java version \"1.8.0_292\""))
        assertEquals(25, Ec0pjx95c8cu.parseJavaMajor("openjdk version \"25.0.1\" 2025-10-21"))
        assertEquals(-1, Ec0pjx95c8cu.parseJavaMajor("no java here"))
        assertEquals(8, E8ezrraclect.majorOf("1.8.0_292"))
        assertEquals(25, E8ezrraclect.majorOf("25+36"))
        assertEquals(0, E8ezrraclect.majorOf("abc"))
        assertEquals(25, E8ezrraclect.probe(TestSupport.java25)!!.major)
        assertNull(E8ezrraclect.probe(home.resolve("no-java").toString()))
        assertEquals(25, Ec0pjx95c8cu.probeJavaMajor(TestSupport.java25))
    }

    @Test
    fun `versions compare by number and updates need a newer tag and a fitting asset`() {
        assertTrue(Eiwcr5ms6aas.compareVersions("0.4.1000", "0.4.302") > 0)
        assertTrue(Eiwcr5ms6aas.compareVersions("1.2", "1.2.0") < 0)
        assertTrue(Eiwcr5ms6aas.compareVersions("2", "rc1") < 0)
        assertEquals("1.2.3", E2teqkywrx9a.normalizeVersion(" v1.2.3"))
        assertTrue(E2teqkywrx9a.isNewer("v1.10.0", "1.9.9"))
        assertFalse(E2teqkywrx9a.isNewer("v1.0.0", "1.0.0"))

        val assets = listOf("app.exe", "app_arm64.deb", "app_amd64.deb").map { E2teqkywrx9a.ReleaseAsset(it) }
        val arm = System.getProperty("os.arch").let { it.contains("aarch64") || it.contains("arm64") }
        assertEquals(if (arm) "app_arm64.deb" else "app_amd64.deb", E2teqkywrx9a.pickAsset(assets)!!.name)
        assertEquals("x.AppImage", E2teqkywrx9a.pickAsset(listOf(E2teqkywrx9a.ReleaseAsset("x.AppImage")))!!.name)
        assertNull(E2teqkywrx9a.pickAsset(listOf(E2teqkywrx9a.ReleaseAsset("app.exe"))))

        assertEquals("1.1.0", E2teqkywrx9a.checkGithub("ellice", "launcher", "1.0.0")!!.version)
        assertNull(E2teqkywrx9a.checkGithub("ellice", "launcher", "1.1.0"))
        server.launch.publishRelease("ellice/windows-only", "v9.0.0", listOf("setup.exe"))
        assertNull(E2teqkywrx9a.checkGithub("ellice", "windows-only", "1.0.0"))
    }

    @Test
    fun `settings are coerced on save and a broken file loads as defaults`() {
        val saved = Ehc1w46tf3y8(playerName = "Bad Name!", memoryMB = 65536, gameDir = " ", selectedVersion = "").save()
        assertEquals("BadName", saved.playerName)
        assertEquals(32768, saved.memoryMB)
        assertEquals(Ehc1w46tf3y8.defaultGameDir(), saved.gameDir)
        assertEquals("26.1.2", saved.selectedVersion)
        assertEquals(saved, Ehc1w46tf3y8.load())
        assertEquals(1024, Ehc1w46tf3y8(memoryMB = 512).coerced().memoryMB)
        Files.writeString(Ehc1w46tf3y8.settingsFile(), "{not json")
        assertEquals(Ehc1w46tf3y8(), Ehc1w46tf3y8.load())
    }

    @Test
    fun `mod errors are made friendly and the Fabric API file is picked by primary jar`() {
        assertEquals("Please sign in via the launcher.", Eiwcr5ms6aas.friendlyGateError("/functions/v1/get-release -> HTTP 401"))
        assertEquals("No beta access — please redeem a beta key.", Eiwcr5ms6aas.friendlyGateError("HTTP 403 no beta access"))
        assertEquals("No client build uploaded for this version yet.", Eiwcr5ms6aas.friendlyGateError("HTTP 404"))
        assertEquals("ellice download failed (boom).", Eiwcr5ms6aas.friendlyGateError("boom"))

        val json = """[{"version_number":"1","files":[{"filename":"notes.txt","url":"u0"}]},
            {"version_number":"2","files":[{"filename":"a-sources.jar","url":"u1"},{"filename":"a.jar","url":"u2","size":3,"primary":true,"hashes":{"sha512":"ff"}}]}]"""
        assertEquals(Eiwcr5ms6aas.FabricApiRelease("a.jar", "u2", 3, "ff"), Eiwcr5ms6aas.pickFabricApiFile(json))
        assertNull(Eiwcr5ms6aas.pickFabricApiFile("not json"))
        assertNull(Eiwcr5ms6aas.pickFabricApiFile("[]"))
    }

    private fun merged(libraries: List<Ed31hft635hk.Library>) = Ed31hft635hk.MergedVersion(
        "1.0", "", "Main", null, null, null, libraries, Ed31hft635hk.ArgumentLists(),
    )
}
