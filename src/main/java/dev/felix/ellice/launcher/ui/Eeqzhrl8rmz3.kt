package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import dev.felix.ellice.launcher.core.E2teqkywrx9a
import dev.felix.ellice.launcher.core.E3gg5fmorenz
import dev.felix.ellice.launcher.core.E8ezrraclect
import dev.felix.ellice.launcher.core.Eaybmn8o8jls
import dev.felix.ellice.launcher.core.Ec0pjx95c8cu
import dev.felix.ellice.launcher.core.Egg48tbg7upo
import dev.felix.ellice.launcher.core.Ehc1w46tf3y8
import dev.felix.ellice.launcher.core.Ep1xx4m3f7t

import java.awt.Toolkit

private val CardShape = RoundedCornerShape(20.dp)

private val FieldShape = RoundedCornerShape(12.dp)

@Composable
fun App(auth: Eaybmn8o8jls = defaultAuthProvider(), authState: Eebdy9paav3r = Eebdy9paav3r(), onAuthChanged: (Eebdy9paav3r) -> Unit = {}, onOpenAuth: () -> Unit = {}) {
    val settingsState = remember { mutableStateOf(Ehc1w46tf3y8.load()) }
    val busyState = remember { mutableStateOf(false) }
    val progressState = remember { mutableStateOf<Float?>(null) }
    val statusState = remember { mutableStateOf("Ready.") }
    val showSettingsState = remember { mutableStateOf(false) }
    val showConsoleState = remember { mutableStateOf(false) }
    val updateInfoState = remember { mutableStateOf<E2teqkywrx9a.UpdateInfo?>(null) }
    val logLines = remember { mutableStateListOf<String?>() }
    val job = remember { Ec0pjx95c8cu.Job() }

    // Runs the given block on the UI event thread.
    fun ui(block: () -> Unit) {
        Toolkit.getDefaultToolkit().systemEventQueue.invokeLater { block() }
    }

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // Startup work off the UI thread: Java detection, entitlement check and update check.
        Thread({
            if (settingsState.value.javaPath.isBlank()) {
                // Prefers a detected runtime with major version 25 or newer and otherwise falls
                // back to the first one found. Detection only runs while no Java path is set.
                val found = E8ezrraclect.detect().firstOrNull { it.major >= 25 }
                    ?: E8ezrraclect.detect().firstOrNull()
                if (found != null) {
                    // The settings are saved on this worker thread, and only the saved copy is
                    // then published to Compose state on the event thread.
                    val next = settingsState.value.copy(javaPath = found.path).save()
                    ui { settingsState.value = next }
                }
            }
            try {
                if (Egg48tbg7upo.isConfigured()) {
                    val free = E3gg5fmorenz.isFreeRelease()
                    if (free) {
                        ui { onAuthChanged(Eebdy9paav3r(freeRelease = true)) }
                    } else {
                        val token = Ep1xx4m3f7t.validAccessToken()
                        if (token != null) {
                            // A failed entitlement check becomes null, so the auth state is left
                            // as it was. A missing stored session gives an empty email.
                            val ent = try {
                                E3gg5fmorenz.check(token)
                            } catch (e: Exception) {
                                null
                            }
                            val email = Ep1xx4m3f7t.load()?.email ?: ""
                            if (ent != null) {
                                ui { onAuthChanged(Eebdy9paav3r(email, ent)) }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Auth failures leave the current state unchanged.
            }
            val repo = System.getenv("ELLICE_GITHUB_REPO")
            if (!repo.isNullOrBlank() && repo.contains('/')) {
                try {
                    // With limit 2, "owner/name/extra" yields the name "name/extra".
                    val parts = repo.split('/', limit = 2)
                    val owner = parts[0]
                    val name = parts[1]
                    val info = E2teqkywrx9a.checkGithub(owner, name, "1.0.0")
                    if (info != null) {
                        ui { updateInfoState.value = info }
                    }
                } catch (e: Exception) {
                    // Update check is best effort.
                }
            }
        }, "ellice-init").apply {
            // As a daemon, this thread does not keep the JVM alive after the window closes.
            setDaemon(true)
        }.start()
    }
    // This is recomputed on every recomposition, so it follows changes to authState.
    val gateActive = Egg48tbg7upo.isConfigured() && !authState.canPlay
    ElliceTheme {
        AppContent(authState, onAuthChanged, onOpenAuth, gateActive, auth, job, updateInfoState, settingsState, busyState, progressState, statusState, logLines, showConsoleState, showSettingsState)
    }
    if (showSettingsState.value) {
        val settings = settingsState.value
        val onDismiss = {
            showSettingsState.value = false
        }
        SettingsDialog(settings, onDismiss, { updated: Ehc1w46tf3y8 ->
            settingsState.value = updated
            showSettingsState.value = false
        })
    }
}
