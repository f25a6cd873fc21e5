/*
 * Turns a selected version into a running game process: it checks the Java runtime, resolves and
 * merges the vanilla and Fabric profiles, downloads the client jar, libraries, natives and assets,
 * installs the ellice and fabric-api mods, then builds the command line and starts the process.
 * start drives the sequence, calling libraryTargets for the download list, expandArguments for
 * rule-filtered argument templates and buildPlan to assemble JVM and game arguments. A Job shared
 * with the caller holds the cancel flag that is checked between steps and the spawned Process, so
 * a cancel can also destroy the game once it exists. Progress and log callbacks are the only
 * output besides the returned Process.
 */
package dev.felix.ellice.launcher.core

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object MinecraftLauncher {
    /**
     * Base for asset object downloads; start appends the two-character hash prefix and the full
     * hash to it.
     */
    const val RESOURCES_URL = "https://resources.download.minecraft.net"
    /**
     * Passed to the game as the launcher_version placeholder in buildPlan.
     */
    const val LAUNCHER_VERSION = "1.0.0"

    // Library artifacts, Maven fallbacks and native classifiers to download for this version.
    fun libraryTargets(merged: VersionJson.MergedVersion, gameDir: Path): List<DownloadTarget> {
        val out = ArrayList<DownloadTarget>()
        for (lib in merged.libraries) {
            // A library whose rules reject this platform contributes neither its artifact nor its
            // natives.
            if (!RuleEvaluator.allows(lib.rules)) continue
            val artifact = lib.downloads?.artifact
            // A blank artifact URL is handled like a missing artifact, so the Maven-path branch
            // below is used instead.
            if (artifact != null && artifact.url.isNotBlank()) {
                out.add(DownloadTarget(artifact.url, artifact.sha1, artifact.size, gameDir.resolve("libraries").resolve(artifact.path)))
            } else {
                lib.name?.let { name ->
                    // No explicit artifact: derive the Maven path and fetch from the library's repository.
                    val rel = MavenCoordinates.toPath(name)
                    // Without a repository URL on the library, the built-in Fabric Maven base is
                    // used; no checksum or size is known here, so null and -1 are passed on.
                    val base = lib.url?.trimEnd('/') ?: "https://maven.fabricmc.net"
                    out.add(DownloadTarget("$base/$rel", null, -1L, gameDir.resolve("libraries").resolve(rel)))
                }
            }
            // The natives map is tried first with this launcher's own OS key, then with
            // VersionResolver's key; the value found names the classifier download that is added
            // next to the main artifact.
            val nativesKey = lib.natives?.get(nativesOsKey()) ?: lib.natives?.get(VersionResolver.nativesKey())
            if (nativesKey != null) {
                val classifier = lib.downloads?.classifiers?.get(nativesKey)
                if (classifier != null && classifier.url.isNotBlank()) {
                    out.add(DownloadTarget(classifier.url, classifier.sha1, classifier.size, gameDir.resolve("libraries").resolve(classifier.path)))
                }
            }
        }
        return out
    }

    private fun nativesOsKey(): String {
        val os = System.getProperty("os.name", "").lowercase()
        // "mac" is tested before "win", and any other OS name falls back to "linux".
        return if (os.contains("mac")) "osx" else if (os.contains("win")) "windows" else "linux"
    }

    /**
     * Returns the major version that javaPath reports for -version, or -1 when the process cannot
     * start, runs past 15 seconds (it is then killed) or prints nothing parseable.
     */
    internal fun probeJavaMajor(javaPath: String): Int {
        return try {
            val proc = ProcessBuilder(javaPath, "-version").redirectErrorStream(true).start()
            // -version writes to stderr, which is merged into stdout. The output is read to EOF on
            // its own thread while waiting, so the child cannot stall on a full pipe and a child that
            // never closes its output still runs into the timeout.
            var out = ""
            val reader = Thread { out = BufferedReader(InputStreamReader(proc.inputStream, Charsets.UTF_8)).readText() }
                .apply { isDaemon = true; start() }
            if (!proc.waitFor(15, TimeUnit.SECONDS)) {
                proc.destroyForcibly()
                return -1
            }
            // Joining after waitFor makes sure the reader thread has finished assigning out before
            // it is parsed.
            reader.join()
            parseJavaMajor(out)
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Handles both version schemes: 'version "1.8.0_392"' gives major 1, so the second group, 8,
     * is returned, while 'version "25.0.1"' gives 25. A missing minor under the old scheme, or no
     * match at all, yields -1.
     */
    internal fun parseJavaMajor(output: String): Int {
        val match = Regex("version \"(\\d+)(?:\\.(\\d+))?").find(output) ?: return -1
        val major = match.groupValues[1].toIntOrNull() ?: return -1
        return if (major == 1) (match.groupValues[2].toIntOrNull() ?: -1) else major
    }

    /**
     * Flattens a version's argument list in order: plain strings are substituted directly, and
     * objects are kept only when their rules allow this platform, with a value that may be one
     * string or an array of strings. Keeping the order keeps each flag next to its value.
     */
    fun expandArguments(args: List<JsonElement>, replacements: Map<String, String>): List<String> {
        val result = ArrayList<String>()
        for (arg in args) {
            if (arg.isJsonPrimitive) {
                result.add(substitute(arg.asString, replacements))
            } else if (arg.isJsonObject) {
                val obj = arg.asJsonObject
                // A missing rules array yields null, which is handed to RuleEvaluator.allows as
                // is.
                val rules = obj.getAsJsonArray("rules")?.map { Http.gson.fromJson(it, RuleEvaluator.Rule::class.java) }
                if (!RuleEvaluator.allows(rules)) continue
                val value = obj.get("value")
                if (value.isJsonArray) {
                    for (v in value.asJsonArray) result.add(substitute(v.asString, replacements))
                } else if (value.isJsonPrimitive) {
                    result.add(substitute(value.asString, replacements))
                }
            }
        }
        return result
    }

    /**
     * Replaces each ${key} with its mapped value; unknown keys are left verbatim, so "${foo}" with
     * no "foo" entry stays "${foo}".
     */
    private fun substitute(template: String, replacements: Map<String, String>): String =
        Regex("\\$\\{([^}]+)\\}").replace(template) { m -> replacements[m.groupValues[1]] ?: m.value }

    /**
     * Builds the command pieces without starting anything; its only side effect is creating the
     * natives directory. The classpath lists the libraries first and the client jar last, joined
     * with ';' on Windows and ':' elsewhere.
     */
    fun buildPlan(
        merged: VersionJson.MergedVersion,
        gameDir: Path,
        libraryJars: List<Path>,
        clientJar: Path,
        settings: LauncherSettings,
        account: LaunchAccount,
        elliceFree: Boolean = false,
    ): LaunchPlan {
        val osName = System.getProperty("os.name", "").lowercase()
        val cpSep = if (osName.contains("win")) ";" else ":"

        val classpath = buildList {
            addAll(libraryJars)
            add(clientJar)
        }.joinToString(cpSep) { it.toString() }

        val nativesDir = gameDir.resolve("versions").resolve(merged.id).resolve("natives")
        Files.createDirectories(nativesDir)

        // The asset index name prefers the assetIndex id, then the assets field, then "legacy".
        val assetIndexId = merged.assetIndex?.id ?: merged.assets ?: "legacy"

        // Every ${...} placeholder in the version's argument templates is resolved from this map;
        // a placeholder missing here passes through unchanged.
        val replacements = mapOf(
            "auth_player_name" to account.name,
            "auth_uuid" to PlayerIdentity.compactUuid(account.uuid),
            "auth_access_token" to account.accessToken,
            "auth_xuid" to "0",
            "clientid" to "ellice-launcher",
            "user_type" to account.userType,
            "user_properties" to "{}",
            "version_name" to merged.id,
            "version_type" to merged.type.ifBlank { "release" },
            "game_directory" to gameDir.toString(),
            "assets_root" to gameDir.resolve("assets").toString(),
            "assets_index_name" to assetIndexId,
            "natives_directory" to nativesDir.toString(),
            "launcher_name" to "ellice",
            "launcher_version" to LAUNCHER_VERSION,
            "classpath" to classpath,
            "library_directory" to gameDir.resolve("libraries").toString(),
            "classpath_separator" to cpSep,
        )

        // Launcher defaults come first, then the user's extra flags, then the version's own JVM
        // arguments. With memoryMB 4096 this gives -Xmx4096M and -Xms1024M; with 512, both are
        // 512M.
        val jvmArgs = mutableListOf(
            "-Xmx${settings.memoryMB}M",
            "-Xms${minOf(settings.memoryMB, 1024)}M",
            "-XX:+UnlockExperimentalVMOptions",
            "-XX:+UseG1GC",
            "-XX:G1NewSizePercent=20",
            "-XX:G1ReservePercent=20",
            "-XX:MaxGCPauseMillis=50",
            "-XX:G1HeapRegionSize=32M",
            "-Dellice.free=$elliceFree",
        )
        // Hand the game its Supabase project. Omitted when no project is configured.
        if (Egg48tbg7upo.isConfigured()) {
            jvmArgs.add("-Dellice.supabase.url=${Egg48tbg7upo.url()}")
            jvmArgs.add("-Dellice.supabase.anon=${Egg48tbg7upo.anonKey()}")
        }
        if (settings.jvmArgs.isNotBlank()) {
            // User flags are split on runs of whitespace with empty pieces dropped; quotes are not
            // interpreted.
            jvmArgs.addAll(settings.jvmArgs.split(Regex("\\s+")).filter { it.isNotBlank() })
        }
        jvmArgs.addAll(expandArguments(merged.arguments.jvm, replacements))

        val gameArgs = expandArguments(merged.arguments.game, replacements)

        return LaunchPlan(jvmArgs, merged.mainClass, gameArgs)
    }

    /**
     * Packs the step, label, fraction from 0 to 1 and optional detail into one Progress event.
     */
    private fun startProgress(
        onProgress: (Progress) -> Unit,
        step: String,
        label: String,
        percent: Double? = null,
        detail: String? = null,
    ) {
        onProgress(Progress(step, label, percent, detail))
    }

    /**
     * Runs the whole launch on the calling thread and returns the started game process. Failures
     * surface as exceptions, LaunchCancelled included, except for the optional mod steps described
     * below.
     */
    fun start(
        settings: LauncherSettings,
        auth: AuthProvider = OfflineAuthProvider(),
        // Releases URL handed to ensurePresent when no Supabase project is configured.
        elliceReleasesUrl: String? = ModInstaller.defaultBaseUrl(),
        job: Job = Job(),
        onProgress: (Progress) -> Unit = {},
        onLog: (stream: String, text: String) -> Unit = { _, _ -> },
    ): Process {
        val gameDir = Paths.get(settings.gameDir)
        Files.createDirectories(gameDir)

        // Checked before any download, so a missing or non-executable runtime fails fast.
        if (settings.javaPath.isBlank() || !Files.isExecutable(Paths.get(settings.javaPath))) {
            throw IllegalStateException("No Java runtime selected. Pick one in Settings -> Java.")
        }
        // Reject a pre-25 runtime before any download. Probe failure (-1) is inconclusive, not blocking.
        val javaMajor = probeJavaMajor(settings.javaPath)
        if (javaMajor in 1..24) {
            throw IllegalStateException(
                "Java 25+ required, but ${settings.javaPath} reports Java $javaMajor. Pick a Java 25 runtime in Settings -> Java."
            )
        }

        val account = auth.resolveAccount(settings)

        startProgress(onProgress, "resolve", "Resolving version manifest", 0.0)
        // Each job.check() between network steps lets a cancel stop the launch at the next
        // boundary by throwing LaunchCancelled.
        job.check()
        val vanilla = VersionResolver.resolveVanilla(settings.selectedVersion)
        job.check()
        val (fabricProfile, loaderVersion) = VersionResolver.resolveFabric(settings.selectedVersion)
        startProgress(onProgress, "resolve", "Fabric loader $loaderVersion", 1.0)
        val merged = VersionResolver.merge(vanilla, fabricProfile)
        // Without a client download entry nothing can be launched, so this fails before any file
        // is fetched.
        val client = merged.downloads?.client ?: throw IllegalStateException("Version manifest has no client jar")

        val clientJar = gameDir.resolve("versions").resolve(merged.id).resolve("${merged.id}.jar")
        startProgress(onProgress, "client", "Downloading Minecraft client", 0.0)
        job.check()
        Downloader.downloadFile(client.url, clientJar, expectedSha1 = client.sha1, expectedSize = client.size)
        startProgress(onProgress, "client", "Downloading Minecraft client", 1.0)

        val libTargets = libraryTargets(merged, gameDir)
        var libsDone = 0
        // Up to 8 downloads run at once; the counter and callback are serialised on the
        // MinecraftLauncher monitor, so each count is reported once and onProgress is not entered
        // concurrently from here.
        Downloader.runParallel(libTargets, 8) { t ->
            job.check()
            Downloader.downloadFile(t.url, t.dest, expectedSha1 = t.sha1, expectedSize = t.size)
            synchronized(MinecraftLauncher) {
                libsDone++
                startProgress(onProgress, "libraries", "Downloading libraries", libsDone.toDouble() / libTargets.size.coerceAtLeast(1), "$libsDone/${libTargets.size}")
            }
        }

        // Skipped entirely when the merged version has no asset index.
        merged.assetIndex?.let { assetRef ->
            val indexPath = gameDir.resolve("assets").resolve("indexes").resolve("${assetRef.id}.json")
            Downloader.downloadFile(assetRef.url, indexPath, expectedSha1 = assetRef.sha1, expectedSize = assetRef.size)
            val index = Http.gson.fromJson(Files.readString(indexPath), AssetIndex::class.java)
            val objects = index.objects.values.toList()
            var done = 0
            Downloader.runParallel(objects, 12) { obj ->
                job.check()
                // Objects are stored by content hash under a two-character directory, so a hash
                // starting "ab" lands in objects/ab/<hash> and is fetched from the same relative
                // path; the hash doubles as the expected SHA-1.
                val prefix = obj.hash.substring(0, 2)
                val dest = gameDir.resolve("assets").resolve("objects").resolve(prefix).resolve(obj.hash)
                Downloader.downloadFile("$RESOURCES_URL/$prefix/${obj.hash}", dest, expectedSha1 = obj.hash, expectedSize = obj.size)
                synchronized(MinecraftLauncher) {
                    done++
                    if (done % 50 == 0 || done == objects.size) {
                        startProgress(onProgress, "assets", "Downloading assets", done.toDouble() / objects.size.coerceAtLeast(1), "$done/${objects.size}")
                    }
                }
            }
        }

        // Resolve the signed-in session once: it feeds both ensureAuthenticatedPresent
        // and the session file written below.
        val sessionToken = auth.sessionToken()

        // With Supabase configured, ellice is delivered through the authenticated path;
        // otherwise it is fetched from the releases URL.
        var elliceFree = false
        try {
            job.check()
            // The mod adapter entry for the merged version id is looked up before either install
            // path runs.
            val entry = VersionResolver.adapterFor(merged.id)
            if (Egg48tbg7upo.isConfigured()) {
                // If the free-release check throws, the launch proceeds as not free; the flag
                // later becomes -Dellice.free.
                elliceFree = try { E3gg5fmorenz.isFreeRelease() } catch (e: Exception) { false }
                ModInstaller.ensureAuthenticatedPresent(gameDir, entry, sessionToken, HardwareFingerprint.stable()) { label, pct -> startProgress(onProgress, "ellice", label, pct) }
            } else {
                ModInstaller.ensurePresent(gameDir, entry, elliceReleasesUrl) { label, pct -> startProgress(onProgress, "ellice", label, pct) }
            }
        } catch (e: Exception) {
            // With Supabase configured, ellice delivery is mandatory -> fail the
            // launch. Unconfigured: optional, best-effort.
            if (Egg48tbg7upo.isConfigured()) throw e
            onLog("stderr", "ellice download skipped: ${e.message}\n")
        }

        // Ensure the fabric-api mod matching this Minecraft version is installed.
        // A failure aborts the launch only when Supabase is configured; otherwise it is logged.
        try {
            job.check()
            ModInstaller.ensureFabricApi(gameDir, merged.id) { label, pct -> startProgress(onProgress, "fabric-api", label, pct) }
        } catch (e: Exception) {
            if (Egg48tbg7upo.isConfigured()) throw e
            onLog("stderr", "fabric-api download skipped: ${e.message}\n")
        }

        startProgress(onProgress, "spawn", "Starting Minecraft", 1.0)
        job.check()
        // Written just before spawn with the same token used for the mod install; a blank token
        // removes a file left by an earlier launch.
        writeSessionFile(gameDir, sessionToken)
        // Every target whose path ends in .jar, native classifier jars included, goes on the
        // classpath in download order.
        val jarPaths = libTargets.map { it.dest }.filter { it.toString().endsWith(".jar") }
        val plan = buildPlan(merged, gameDir, jarPaths, clientJar, settings, account, elliceFree = elliceFree)

        // Command layout: java executable, JVM arguments, main class, game arguments.
        val command = listOf(settings.javaPath) + plan.jvmArgs + plan.mainClass + plan.gameArgs
        val process = ProcessBuilder(command)
            .directory(gameDir.toFile())
            .redirectInput(ProcessBuilder.Redirect.from(nullDevice()))
            .apply {
                // JAVA_HOME is taken as two levels above the java executable, so
                // /opt/jdk-25/bin/java gives /opt/jdk-25; a path too short for that yields an
                // empty value.
                val javaHome = Paths.get(settings.javaPath).parent?.parent?.toString() ?: ""
                environment()["JAVA_HOME"] = javaHome
            }
            .start()
        // Publishing the process lets Job.cancel destroy it from another thread.
        job.process.set(process)
        // A cancel that came after the last check found no process to destroy, so it is honoured here.
        if (job.cancelled) { process.destroy(); job.check() }

        // Both output streams are drained from here on, so the game cannot stall on a full pipe
        // while the caller holds the Process.
        forward(process, onLog)
        return process
    }

    // Write the session token to the game's .ellice-session (owner-only where POSIX
    // permissions are supported), or delete the file when there is no token. Best-effort.
    internal fun writeSessionFile(gameDir: Path, sessionToken: String?) {
        try {
            val file = gameDir.resolve(".ellice-session")
            if (sessionToken.isNullOrBlank()) { Files.deleteIfExists(file); return }
            // The token is trimmed and written first; permissions are narrowed afterwards, and a
            // failure of either step is swallowed.
            Files.writeString(file, sessionToken.trim())
            try {
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"))
            } catch (e: Exception) { /* non-POSIX filesystem */ }
        } catch (e: Exception) { /* best-effort */ }
    }

    /**
     * Windows names its null device NUL; other systems use /dev/null.
     */
    private fun nullDevice(): File =
        if (System.getProperty("os.name", "").lowercase().contains("win")) File("NUL") else File("/dev/null")

    // Drain stdout and stderr of the game on daemon threads, passing each chunk to onLog.
    private fun forward(child: Process, onLog: (stream: String, text: String) -> Unit) {
        // Each stream gets its own named daemon thread, so neither waits on the other and neither
        // keeps the launcher JVM alive.
        fun pump(stream: String, input: InputStream) {
            val thread = Thread({
                try {
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // Each read of up to 8192 bytes becomes one onLog call tagged with the
                        // stream name.
                        onLog(stream, String(buf, 0, n, Charsets.UTF_8))
                    }
                } catch (e: Exception) { /* stream closed */ }
            }, "ellice-log-$stream")
            thread.isDaemon = true
            thread.start()
        }
        pump("stdout", child.inputStream)
        pump("stderr", child.errorStream)
    }

    /**
     * Shared between the caller and start. cancel may come from any thread, hence the volatile
     * flag and the atomic process reference. A cancel before the process exists only sets the
     * flag, which check() and the test after spawn in start turn into LaunchCancelled.
     */
    class Job {
        @Volatile var cancelled = false
        val process = AtomicReference<Process?>(null)
        fun cancel() { cancelled = true; process.get()?.destroy() }
        fun check() { if (cancelled) throw LaunchCancelled() }
    }

    /**
     * Being an IllegalStateException, it is also caught by handlers for that type; catch it first
     * to tell a cancel apart from other launch errors.
     */
    class LaunchCancelled : IllegalStateException("Launch cancelled")

    data class LaunchPlan(val jvmArgs: List<String>, val mainClass: String, val gameArgs: List<String>)

    /**
     * Only the objects map of an asset index is read; start ignores its keys and uses the hashes
     * in the values.
     */
    data class AssetIndex(@SerializedName("objects") val objects: Map<String, AssetObject> = emptyMap())

    data class AssetObject(val hash: String = "", val size: Long = -1L)

    /**
     * A null sha1 and a size of -1 mark a target with no known checksum or size, as produced by
     * the Maven branch of libraryTargets.
     */
    data class DownloadTarget(val url: String, val sha1: String?, val size: Long, val dest: Path)
}
