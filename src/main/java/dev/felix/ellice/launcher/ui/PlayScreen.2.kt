package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.felix.ellice.launcher.core.AuthConfig
import dev.felix.ellice.launcher.core.AuthProvider
import dev.felix.ellice.launcher.core.Jobs
import dev.felix.ellice.launcher.core.LaunchSettings
import dev.felix.ellice.launcher.core.OfflineAuthProvider
import dev.felix.ellice.launcher.core.OnlineAuthProvider
import dev.felix.ellice.launcher.core.Progress
import dev.felix.ellice.launcher.core.Updater
import dev.felix.ellice.launcher.theme.AppTheme
import javax.swing.SwingUtilities

private val CardShape = RoundedCornerShape(16.dp)

@Composable
private fun Console(lines: List<String>) {
    Card(
        modifier = Modifier.fillMaxSize(),
        shape = CardShape,
        colors = CardDefaults.cardColors(containerColor = AppTheme.SurfaceSolid)
    ) {
        // this is the Card's ColumnScope, passed so the console lines are laid out inside the
        // card.
        consoleLambda0(lines, this)
    }
}

@Composable
private fun SettingsDialog(initial: LaunchSettings, onDismiss: () -> Unit, onSave: (LaunchSettings) -> Unit) {
    // remember has no keys, so these fields are seeded from initial only on first composition. If
    // initial changes while the dialog stays open, the fields keep their edits.
    val gameDir = remember { mutableStateOf(initial.gameDir) }
    val javaPath = remember { mutableStateOf(initial.javaPath) }
    // Memory is edited as a Float copy, so it has to be converted back when LaunchSettings is
    // rebuilt on save.
    val memoryMB = remember { mutableStateOf(initial.memoryMB.toFloat()) }
    val jvmArgs = remember { mutableStateOf(initial.jvmArgs) }
    val javaNote = remember { mutableStateOf("") }
    // Edits stay in the local states above until the confirm button passes them to onSave.
    // Dismissing drops them.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            settingsDialogLambda15(onSave, initial, gameDir, javaPath, memoryMB, jvmArgs)
        },
        dismissButton = {
            settingsDialogLambda16(onDismiss)
        },
        title = ({
            Text(
                text = "Launcher Settings",
                style = MaterialTheme.typography.titleLarge
            )
        }),
        text = {
            settingsDialogLambda17(gameDir, javaPath, javaNote, memoryMB, jvmArgs)
        }
    )
}

// Online sign-in when the auth service is configured, offline otherwise.
fun defaultAuthProvider(): AuthProvider {
    // The choice is made per call, so a configuration change affects only providers created
    // afterwards.
    return if (AuthConfig.isConfigured()) OnlineAuthProvider() else OfflineAuthProvider()
}

private fun appLambda00(it: AuthState) {
}

/**
 * Each getter and setter pair unwraps one MutableState. Writing through a setter makes composables
 * that read the value recompose.
 */
private fun appLambda3(settings: MutableState<LaunchSettings>): LaunchSettings {
    return settings.value
}

private fun appLambda4(settings: MutableState<LaunchSettings>, newSettings: LaunchSettings) {
    settings.value = newSettings
}

private fun appLambda6(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun appLambda7(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun appLambda9(progress: MutableState<Progress>): Progress {
    return progress.value
}

private fun appLambda10(progress: MutableState<Progress>, newProgress: Progress) {
    progress.value = newProgress
}

private fun appLambda12(status: MutableState<String>): String {
    return status.value
}

private fun appLambda13(status: MutableState<String>, s: String) {
    status.value = s
}

private fun appLambda15(showSettings: MutableState<Boolean>): Boolean {
    return showSettings.value
}

private fun appLambda16(showSettings: MutableState<Boolean>, value: Boolean) {
    showSettings.value = value
}

private fun appLambda18(showConsole: MutableState<Boolean>): Boolean {
    return showConsole.value
}

private fun appLambda19(showConsole: MutableState<Boolean>, value: Boolean) {
    showConsole.value = value
}

private fun appLambda21(updateInfo: MutableState<Updater.UpdateInfo?>): Updater.UpdateInfo? {
    return updateInfo.value
}

private fun appLambda22(updateInfo: MutableState<Updater.UpdateInfo?>, info: Updater.UpdateInfo?) {
    updateInfo.value = info
}

// Runs fn on the Swing event thread.
private fun appUi(fn: () -> Unit) {
    // invokeLater queues fn and returns before it runs, even when called on the event thread.
    // Queued calls run in submission order.
    SwingUtilities.invokeLater(fn)
}

@Composable
private fun appLambda27(
    authState: AuthState?,
    onAuthChanged: (AuthState) -> Unit,
    onOpenAuth: () -> Unit,
    gateActive: Boolean,
    auth: AuthProvider,
    job: Jobs.Job,
    updateInfo: MutableState<Updater.UpdateInfo?>,
    settings: MutableState<LaunchSettings>,
    busy: MutableState<Boolean>,
    progress: MutableState<Progress>,
    status: MutableState<String>,
    logLines: SnapshotStateList<String>,
    showConsole: MutableState<Boolean>,
    showSettings: MutableState<Boolean>
) {
    // All state is handed to the content unchanged. Backdrop only supplies the surrounding layer.
    Backdrop(
        content = {
            appLambda270(
                authState, onAuthChanged, onOpenAuth, gateActive, auth, job, updateInfo, settings,
                busy, progress, status, logLines, showConsole, showSettings
            )
        }
    )
}
