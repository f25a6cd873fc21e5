/*
 * Reads command-line switches and picks one of four paths: a self-test, a headless game launch, a
 * usage message, or the Compose window. The switches are checked in a fixed order, so --selftest
 * wins over --headless-launch, and that wins over --help. The headless path loads the saved
 * settings and applies --version and --name. It then passes them to MinecraftLauncher.start with
 * an auth provider and a Job that a shutdown hook also holds. The self-test runs four named checks
 * and exits with status 1 if any of them fails or throws.
 */
package dev.felix.ellice.launcher

import androidx.compose.ui.window.application

import com.google.gson.Gson

import dev.felix.ellice.launcher.core.AuthProvider
import dev.felix.ellice.launcher.core.Egg48tbg7upo
import dev.felix.ellice.launcher.core.HardwareFingerprint
import dev.felix.ellice.launcher.core.LauncherSettings
import dev.felix.ellice.launcher.core.MinecraftLauncher
import dev.felix.ellice.launcher.core.ModInstaller
import dev.felix.ellice.launcher.core.OfflineAuthProvider
import dev.felix.ellice.launcher.core.OnlineAuthProvider

import kotlin.system.exitProcess

fun main(args: Array<String>) = runLauncher(args)

/**
 * Launcher entry point: handles `--selftest`, `--headless-launch` and
 * `--help`/`-h`; without any of them it opens the launcher window.
 */
fun runLauncher(args: Array<String>) {
    if (args.contains("--selftest")) { selftest(); return }
    if (args.contains("--headless-launch")) { headless(args); return }
    if (args.contains("--help") || args.contains("-h")) {
        println("Usage: ellice-launcher [--headless-launch] [--version <mc>] [--name <player>]")
        return
    }
    application { LauncherApp() }
}

/** Headless launch flow: starts the game without the UI and exits with its exit code. */
private fun headless(args: Array<String>) {
    var settings = LauncherSettings.load()
    // Each override replaces a single field through copy. A flag given as the last argument has no
    // value, so flag returns null and the override is skipped.
    args.flag("--version")?.let { settings = settings.copy(selectedVersion = it) }
    args.flag("--name")?.let { settings = settings.copy(playerName = it) }
    // This runs after the overrides because neither flag sets javaPath. Exit code 2 keeps this
    // case apart from a launch failure, which exits with 1.
    if (settings.javaPath.isBlank()) {
        System.err.println("No javaPath configured — set it in the UI or launcher.json first.")
        exitProcess(2)
    }
    val job = MinecraftLauncher.Job()
    // The hook calls job.cancel() whenever the JVM shuts down, including through the exitProcess
    // calls below.
    Runtime.getRuntime().addShutdownHook(Thread { job.cancel() })
    try {
        val auth: AuthProvider = if (Egg48tbg7upo.isConfigured()) OnlineAuthProvider() else OfflineAuthProvider()
        // settings.save() runs first, so any --version or --name given here is also saved, and
        // start receives its return value. percent is scaled from a fraction, so 0.42 prints as "
        // 42%", and a null percent or detail is left out of the line.
        val proc = MinecraftLauncher.start(
            settings.save(),
            auth,
            job = job,
            onProgress = { p -> println("[${p.step}] ${p.label}${p.percent?.let { " ${(it * 100).toInt()}%" } ?: ""}${p.detail?.let { " ($it)" } ?: ""}") },
            onLog = { stream, text -> print("[$stream] $text") },
        )
        println("Game running, PID ${proc.pid()}. Waiting for exit…")
        val code = proc.waitFor()
        println("Game exited with code $code.")
        // The launcher exits with the game's own code, so callers see the game's status.
        exitProcess(code)
    } catch (e: Exception) {
        System.err.println("Launch failed: ${e.message}")
        exitProcess(1)
    }
}

/**
 * Uses the first match of name only. For example, [--name, Alex] gives Alex, while [--name] or a
 * missing flag gives null.
 */
private fun Array<String>.flag(name: String): String? = indexOf(name).takeIf { it >= 0 && it + 1 < size }?.let { this[it + 1] }

private fun selftest() {
    // Each check is a lambda so that it runs inside the loop's try. The versions check expects a
    // numeric comparison, not a text one: 1.10.0 ranks above 1.2.0.
    val checks = listOf<Pair<String, () -> Boolean>>(
        "config" to { Egg48tbg7upo.isConfigured() },
        "hwid" to { HardwareFingerprint.stable().startsWith("hw1_") },
        // Gson reads untyped JSON numbers as Double.
        "json" to { val o: Map<*, *> = Gson().fromJson("""{"a":1}""", Map::class.java); o["a"] == 1.0 },
        "versions" to { ModInstaller.compareVersions("1.10.0", "1.2.0") > 0 },
    )
    var failed = 0
    for ((name, check) in checks) {
        try {
            if (check()) {
                println("selftest $name: OK")
            } else {
                println("selftest $name: FAIL")
                failed++
            }
        } catch (e: Exception) {
            println("selftest $name: ERROR ${e.message}")
            failed++
        }
    }
    // Every check reports before this point, and "all OK" prints only when none has failed.
    if (failed > 0) exitProcess(1)
    println("selftest: all OK")
}
