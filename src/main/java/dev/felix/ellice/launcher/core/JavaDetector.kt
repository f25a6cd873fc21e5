/*
 * Gathers candidate java executables from JAVA_HOME, the running JVM, PATH, per-OS install folders
 * and, on macOS, the java_home helper. detect collects them in an insertion-ordered set, probes
 * each with -version, and sorts the results newest first, using majorOf's parsed major. OS checks
 * read os.name on each call, which decides the .exe suffix and the PATH separator. Process and
 * file errors give null or an empty list rather than throwing.
 */
package dev.felix.ellice.launcher.core

import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/** Finds installed Java runtimes. */
object JavaDetector {

    const val REQUIRED_MAJOR = 25

    fun probe(javaBin: String?): JavaRuntime? {
        // Blank or non-executable paths are rejected before any process is started.
        if (javaBin.isNullOrBlank() || !Files.isExecutable(Paths.get(javaBin))) return null
        return try {
            // Merging stderr matters because java -version prints its banner there.
            val p = ProcessBuilder(javaBin, "-version").redirectErrorStream(true).start()
            // readText blocks until the child closes its output, so reading ends before the timed
            // wait starts.
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor(4, TimeUnit.SECONDS)
            // The first quoted token after "version" is kept, e.g. version "21.0.2" gives 21.0.2;
            // output without one makes probe return null.
            val v = Regex("version \"([^\"]+)\"").find(out)?.groupValues?.get(1)
            if (v != null) JavaRuntime(javaBin, v, majorOf(v)) else null
        } catch (e: Exception) { null }
    }

    /** Java major version from `-version` strings like 25, 25.0.1, 1.8.0_292. */
    fun majorOf(version: String): Int {
        val v = version.trim()
        return try {
            // The legacy 1.x form takes the second field, so 1.8.0_292 gives 8. Otherwise the text
            // before the first '.', '-' or '+' is used, so 25.0.1 gives 25 and 17-ea gives 17.
            // Unparsable text gives 0.
            if (v.startsWith("1.")) v.split(".")[1].toInt()
            else Regex("[.\\-+]").split(v).first().toInt()
        } catch (e: Exception) { 0 }
    }

    fun isWindows() = System.getProperty("os.name", "").lowercase().contains("win")
    fun isMac() = System.getProperty("os.name", "").lowercase().contains("mac")
    private fun exe(name: String) = if (isWindows()) "$name.exe" else name

    fun fromPath(): List<String> {
        val sep = if (isWindows()) ";" else ":"
        val dirs = (System.getenv("PATH") ?: "").split(sep)
        // An empty PATH or an empty entry becomes a bare relative "java", which is checked against
        // the working directory.
        return dirs.map { Paths.get(it, exe("java")).toString() }.filter { Files.isExecutable(Paths.get(it)) }
    }

    fun commonRoots(): List<String> {
        val home = System.getProperty("user.home")
        return when {
            isMac() -> listOf(
                "/Library/Java/JavaVirtualMachines",
                "$home/Library/Java/JavaVirtualMachines",
                "/opt/homebrew/opt",
            )
            isWindows() -> listOf(
                "C:\\Program Files\\Java",
                "C:\\Program Files\\Eclipse Adoptium",
                "C:\\Program Files\\Microsoft\\jdk",
                "C:\\Program Files (x86)\\Java",
            )
            else -> listOf(
                "/usr/lib/jvm",
                "/opt",
                "$home/.sdkman/candidates/java",
            )
        }
    }

    /** Expand a root directory into candidate java binaries (one level of JDK installs). */
    fun expandRoot(root: String): List<String> {
        val dir = Paths.get(root)
        if (!Files.isDirectory(dir)) return emptyList()
        return try {
            // use closes the directory stream. On macOS each entry is tried in both the
            // Contents/Home bundle layout and the flat bin layout.
            Files.list(dir).use { it.toList() }.flatMap { jdk ->
                val bins = if (isMac()) listOf(
                    jdk.resolve("Contents/Home/bin/java").toString(),
                    jdk.resolve("bin/java").toString(),
                ) else listOf(jdk.resolve("bin/${exe("java")}").toString())
                bins.filter { Files.isExecutable(Paths.get(it)) }
            }
        } catch (e: Exception) { emptyList() }
    }

    /** All valid installs, newest first. */
    fun detect(): List<JavaRuntime> {
        val candidates = LinkedHashSet<String>()
        System.getenv("JAVA_HOME")?.let { candidates.add(Paths.get(it, "bin", exe("java")).toString()) }
        // The JVM running this code is always added as a candidate.
        candidates.add(Paths.get(System.getProperty("java.home"), "bin", exe("java")).toString())
        candidates.addAll(fromPath().filter { !isAppleStub(it, isMac()) })
        commonRoots().forEach { candidates.addAll(expandRoot(it)) }
        if (isMac()) candidates.addAll(macHelpers())
        return candidates.mapNotNull { probe(it) }
            .distinctBy { it.path }
            .sortedByDescending { it.major }
    }

    /** Whether the path is the macOS `/usr/bin/java` stub, which is skipped. */
    internal fun isAppleStub(path: String, mac: Boolean) = mac && path == "/usr/bin/java"

    /** Installs listed by macOS `/usr/libexec/java_home -V`; each path starts at a line's first '/'. */
    private fun macHelpers(): List<String> {
        return try {
            val p = ProcessBuilder("/usr/libexec/java_home", "-V").redirectErrorStream(true).start()
            val lines = p.inputStream.bufferedReader().readText()
            p.waitFor(4, TimeUnit.SECONDS)
            lines.lines().mapNotNull { line ->
                val slash = line.indexOf('/')
                // Text from the first slash to the end of the line is taken as a Java home, and
                // bin/java is appended to it.
                if (slash < 0) null else Paths.get(line.substring(slash).trim(), "bin", "java").toString()
            }.filter { Files.isExecutable(Paths.get(it)) }
        } catch (e: Exception) { emptyList() }
    }
}
