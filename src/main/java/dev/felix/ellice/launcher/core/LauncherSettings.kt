package dev.felix.ellice.launcher.core

import com.google.gson.GsonBuilder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The launcher's own configuration: where the game is, which Java runs it,
 * how much RAM it gets and whose name to play under.
 */
data class LauncherSettings(
    val playerName: String = "Player",
    val selectedVersion: String = "26.1.2",
    /** Instance working directory. Auto-detected per-OS if left blank. */
    val gameDir: String = defaultGameDir(),
    /** Optional override. */
    val javaPath: String = "",
    val memoryMB: Int = 4096,
    /** Extra JVM flags. Not validated. */
    val jvmArgs: String = "",
) {
    /** Fill blanks and clamp known-bad values without touching sane input. */
    fun coerced(): LauncherSettings = copy(
        playerName = PlayerIdentity.sanitizeName(playerName),
        memoryMB = memoryMB.coerceIn(1024, 32 * 1024),
        gameDir = gameDir.ifBlank { defaultGameDir() },
        selectedVersion = selectedVersion.ifBlank { "26.1.2" },
    )

    fun save(): LauncherSettings {
        // Coercion runs before writing, so memoryMB 512 is stored as 1024 and 65536 as 32768. The
        // returned copy matches the file exactly.
        val fixed = coerced()
        val file = settingsFile()
        Files.createDirectories(file.parent)
        Files.writeString(file, gson.toJson(fixed))
        return fixed
    }

    companion object {
        private val gson = GsonBuilder().setPrettyPrinting().create()

        /** OS-appropriate application-data dir — user never has to type this. */
        fun defaultGameDir(): String {
            // A missing or unrecognised os.name falls through to the else branch and uses the
            // ~/.local/share layout.
            val os = System.getProperty("os.name", "").lowercase()
            val home = System.getProperty("user.home")
            return when {
                os.contains("mac") -> "$home/Library/Application Support/ellice/minecraft"
                os.contains("win") -> {
                    // %APPDATA% is the Windows-native location for per-user app data.
                    val appData = System.getenv("APPDATA") ?: home
                    "$appData\\ellice\\minecraft"
                }
                else -> "$home/.local/share/ellice/minecraft"
            }
        }

        /** Per-user, not per-instance — outlives deletions of [gameDir]. */
        fun userDataDir(): Path {
            // This is kept apart from gameDir, so deleting the game directory leaves launcher.json
            // and the session file intact.
            val os = System.getProperty("os.name", "").lowercase()
            val home = System.getProperty("user.home")
            return when {
                os.contains("mac") -> Paths.get(home, "Library", "Application Support", "ellice-launcher")
                os.contains("win") -> {
                    val appData = System.getenv("APPDATA") ?: home
                    Paths.get(appData, "ellice-launcher")
                }
                else -> Paths.get(home, ".config", "ellice-launcher")
            }
        }

        fun settingsFile(): Path = userDataDir().resolve("launcher.json")

        fun load(): LauncherSettings {
            val file = settingsFile()
            // A missing file yields plain defaults. These need no coercion because they are
            // already within range.
            if (!Files.isRegularFile(file)) return LauncherSettings()
            return try {
                (gson.fromJson(Files.readString(file), LauncherSettings::class.java)
                    ?: LauncherSettings())
                    .coerced()
            } catch (_: Exception) {
                // Any read or parse error falls back to defaults instead of failing startup. The
                // bad file stays on disk until the next save overwrites it.
                LauncherSettings()
            }
        }
    }
}
