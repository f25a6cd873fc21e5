/*
 * Shared helpers: one lazily started StandInServer on port 8780 for all tests in the JVM, a fresh
 * temporary user.home per call, the Supabase property switch, default LauncherSettings, and a
 * runner that starts the program as a child JVM. newHome sets the JVM-wide user.home, so code that
 * reads it afterwards uses the newest home.
 */
package dev.felix.ellice.launcher

import dev.felix.ellice.launcher.core.LauncherSettings
import dev.felix.ellice.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** The stand-ins every test shares, and a user.home of each test's own. */
object TestSupport {
    /**
     * by lazy starts the server once, on first use, and keeps it for the rest of the JVM.
     */
    val server: StandInServer by lazy { StandInServer(httpPort = 8780) }

    val java25: String by lazy {
        // Takes the first entry starting with temurin-25 in sorted order; listFiles gives null for
        // a missing folder, so !! throws there, and first throws when nothing matches.
        File("/usr/lib/jvm").listFiles()!!.sorted().first { it.name.startsWith("temurin-25") }.resolve("bin/java").path
    }

    fun newHome(): Path = Files.createTempDirectory("ellice-home").also { System.setProperty("user.home", it.toString()) }

    /** Points the launcher at the Supabase stand-in, or at no project. */
    fun configureSupabase(on: Boolean) {
        if (on) {
            System.setProperty("ellice.supabase.url", server.base)
            System.setProperty("ellice.supabase.anon", server.supabase.anonKey)
        } else {
            System.clearProperty("ellice.supabase.url")
            System.clearProperty("ellice.supabase.anon")
        }
    }

    fun settings(home: Path, version: String = "1.21.4", name: String = "Tester", javaPath: String = java25) =
        LauncherSettings(playerName = name, selectedVersion = version, gameDir = home.resolve("game").toString(), javaPath = javaPath)

    /** Runs the launcher as its own program; returns the exit code and everything it printed. */
    fun runLauncher(home: Path, vararg args: String, props: Map<String, String> = emptyMap()): Pair<Int, String> {
        // Only properties set in this JVM are forwarded; mapNotNull drops unset ones.
        val inherited = listOf("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
            .mapNotNull { key -> System.getProperty(key)?.let { "-D$key=$it" } }
        val command = listOf("${System.getProperty("java.home")}/bin/java") + inherited +
            props.map { "-D${it.key}=${it.value}" } +
            listOf("-Duser.home=$home", "-cp", System.getProperty("java.class.path"), "dev.felix.ellice.launcher.LauncherKt") + args
        // Errors are merged into stdout, and readText drains the whole stream before waitFor, so
        // the child cannot block on a full pipe.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // check throws IllegalStateException if the child has not exited within 120 seconds.
        check(process.waitFor(120, TimeUnit.SECONDS))
        return process.exitValue() to output
    }
}
