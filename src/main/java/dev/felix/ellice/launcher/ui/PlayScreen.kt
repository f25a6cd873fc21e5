/*
 * Builds the launcher's play screen with Compose and Swing threading. App owns all screen state in
 * remembered MutableStates: settings, busy flag, progress, status text, log lines, dialog and
 * console toggles, and update info. It passes these by reference to the composables, which only
 * read them and call back, and to small helper functions that replace their values. On first
 * composition a daemon thread detects Java, resolves the play permission through Egg48tbg7upo,
 * E3gg5fmorenz and SessionStore, and checks for an update. Pressing Play saves the settings and
 * starts a second daemon thread, which runs MinecraftLauncher.start, waits for the game process,
 * and reports progress, output and exit through callbacks. Every state change made on a background
 * thread is first posted to the AWT event thread.
 */
package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.felix.ellice.launcher.core.AuthProvider
import dev.felix.ellice.launcher.core.E3gg5fmorenz
import dev.felix.ellice.launcher.core.Egg48tbg7upo
import dev.felix.ellice.launcher.core.JavaDetector
import dev.felix.ellice.launcher.core.LauncherSettings
import dev.felix.ellice.launcher.core.MinecraftLauncher
import dev.felix.ellice.launcher.core.OfflineAuthProvider
import dev.felix.ellice.launcher.core.OnlineAuthProvider
import dev.felix.ellice.launcher.core.Progress
import dev.felix.ellice.launcher.core.SessionStore
import dev.felix.ellice.launcher.core.SupabaseAuth
import dev.felix.ellice.launcher.core.UpdateChecker
import dev.felix.ellice.launcher.theme.AppTheme
import java.awt.Desktop
import java.awt.EventQueue
import java.net.URI
import java.nio.file.Files
import javax.swing.SwingUtilities

object PlayScreen {

    /**
     * Corner shape shared by the console, locked, play and update cards; the account chip and
     * buttons use their own radii.
     */
    private val CardShape = RoundedCornerShape(20.dp)

    /**
     * Corner shape of the version and name fields on the play card.
     */
    private val FieldShape = RoundedCornerShape(12.dp)

    /**
     * Root of the screen. The caller owns sign-in: it supplies authState, receives replacements
     * through onAuthChanged, and shows its sign-in UI when onOpenAuth is called. Everything else
     * lives in the remember blocks below, which survive recomposition but start over if App leaves
     * the composition.
     */
    @Composable
    fun App(auth: AuthProvider = defaultAuthProvider(), authState: AuthState = AuthState(), onAuthChanged: (AuthState) -> Unit = {}, onOpenAuth: () -> Unit = {}) {
        // Settings are loaded once, on first composition. Later edits replace the value with a
        // copy(), so readers of this state recompose.
        val settingsState = remember { mutableStateOf(LauncherSettings.load()) }
        val busyState = remember { mutableStateOf(false) }
        // Placeholder progress until the first launch reports. The bar is only drawn while busy,
        // so this value never produces one.
        val progressState = remember { mutableStateOf(Progress("idle", "Ready.", null)) }
        val statusState = remember { mutableStateOf("Ready.") }
        val showSettingsState = remember { mutableStateOf(false) }
        val showConsoleState = remember { mutableStateOf(false) }
        // Only the startup update check fills this state; a non-null value makes baseContent show
        // the UpdateBanner.
        val updateInfoState = remember { mutableStateOf<UpdateChecker.UpdateInfo?>(null) }
        // Game output for the console. appendLog caps it at 2000 lines, and each launch clears it
        // before starting.
        val logLines = remember { mutableStateListOf<String>() }
        // One Job for the lifetime of App, shared by every launch. The Cancel button and
        // MinecraftLauncher.start see the same instance, which is why launchGame resets its
        // cancelled flag before each start.
        val job = remember { MinecraftLauncher.Job() }

        // Runs the given block on the UI event thread.
        fun ui(block: () -> Unit) {
            EventQueue.invokeLater { block() }
        }

        // Keyed on Unit, so the startup work runs once when App enters the composition and not on
        // each recomposition.
        LaunchedEffect(Unit) {
            // Startup work off the UI thread: Java detection, entitlement check and update check.
            Thread({
                // Java is only detected when no path is saved yet. The first install meeting
                // REQUIRED_MAJOR wins; otherwise the first install of any version is used; if none
                // is found nothing changes. The path is saved to disk on this thread, and only the
                // state assignment is posted to the UI thread.
                if (settingsState.value.javaPath.isBlank()) {
                    val found = JavaDetector.detect().firstOrNull { it.major >= JavaDetector.REQUIRED_MAJOR }
                        ?: JavaDetector.detect().firstOrNull()
                    if (found != null) {
                        val next = settingsState.value.copy(javaPath = found.path).save()
                        ui { settingsState.value = next }
                    }
                }
                try {
                    // Play permission is only resolved when Egg48tbg7upo.isConfigured(). A free
                    // release unlocks play with no session at all. Otherwise a stored valid access
                    // token is checked with E3gg5fmorenz.check. With no token, or when check
                    // throws or returns null, onAuthChanged is not called and the caller's state
                    // stays as it was.
                    if (Egg48tbg7upo.isConfigured()) {
                        val free = E3gg5fmorenz.isFreeRelease()
                        if (free) {
                            ui { onAuthChanged(AuthState(freeRelease = true)) }
                        } else {
                            val token = SessionStore.validAccessToken()
                            if (token != null) {
                                val ent = try {
                                    E3gg5fmorenz.check(token)
                                } catch (e: Exception) {
                                    null
                                }
                                // The email comes from the stored session, falling back to an
                                // empty string when none is stored.
                                val email = SessionStore.load()?.email ?: ""
                                if (ent != null) {
                                    ui { onAuthChanged(AuthState(email, ent)) }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Auth failures leave the current state unchanged.
                }
                // The update check only runs when ELLICE_GITHUB_REPO holds an owner/name pair.
                // With limit 2 only the first slash splits, so "a/b/c" gives owner "a" and name
                // "b/c".
                val repo = System.getenv("ELLICE_GITHUB_REPO")
                if (!repo.isNullOrBlank() && repo.contains('/')) {
                    try {
                        val (owner, name) = repo.split('/', limit = 2)
                        // The running launcher version is handed to checkGithub. Only a non-null
                        // result is stored, and storing it is what makes the banner appear.
                        val info = UpdateChecker.checkGithub(owner, name, MinecraftLauncher.LAUNCHER_VERSION)
                        if (info != null) {
                            ui { updateInfoState.value = info }
                        }
                    } catch (e: Exception) {
                        // Update check is best effort.
                    }
                }
            }, "ellice-init").apply {
                // A daemon thread does not keep the JVM alive if the window closes while detection
                // or network calls are still running.
                isDaemon = true
            }.start()
        }
        // Play is locked only when the auth service is configured and the current AuthState does
        // not allow play. This is recomputed on every recomposition, so a new authState from the
        // caller unlocks the card immediately.
        val gateActive = Egg48tbg7upo.isConfigured() && !authState.canPlay
        ElliceTheme {
            AppContent(authState, onAuthChanged, onOpenAuth, gateActive, auth, job, updateInfoState, settingsState, busyState, progressState, statusState, logLines, showConsoleState, showSettingsState)
        }
        // The dialog is only in the composition while the flag is set, so its remembered fields
        // are seeded again from the current settings each time it opens. Save writes to disk and
        // closes it; Close drops the edits.
        if (showSettingsState.value) {
            SettingsDialog(settingsState.value, { showSettingsState.value = false }) { updated ->
                saveSettings(settingsState, showSettingsState, updated)
            }
        }
    }

    @Composable
    private fun Console(lines: List<String>) {
        // Card wrapper for ConsoleBody; it fills the fixed-height box that baseContent places it
        // in.
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = CardShape,
            colors = CardDefaults.cardColors(containerColor = AppTheme.surfaceSolid)
        ) {
            ConsoleBody(lines)
        }
    }

    /**
     * Edits live in local states seeded from initial. They only become a LauncherSettings when
     * Save is pressed, and fields this dialog does not edit are carried over through initial.copy.
     */
    @Composable
    private fun SettingsDialog(initial: LauncherSettings, onDismiss: () -> Unit, onSave: (LauncherSettings) -> Unit) {
        val gameDir = remember { mutableStateOf(initial.gameDir) }
        val javaPath = remember { mutableStateOf(initial.javaPath) }
        // Memory is edited as a Float copy, so it has to be converted back when LauncherSettings is
        // rebuilt on save.
        val memoryMB = remember { mutableStateOf(initial.memoryMB.toFloat()) }
        val jvmArgs = remember { mutableStateOf(initial.jvmArgs) }
        // Result text of the Detect button; while blank, no note is shown.
        val javaNote = remember { mutableStateOf("") }
        // Dismissing the dialog from outside calls onDismiss, so it closes without saving, the
        // same as Close.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                SettingsSaveButton(onSave, initial, gameDir, javaPath, memoryMB, jvmArgs)
            },
            dismissButton = {
                SettingsDismissButton(onDismiss)
            },
            title = {
                Text(
                    text = "Launcher Settings",
                    style = MaterialTheme.typography.titleLarge
                )
            },
            text = {
                SettingsDialogContent(gameDir, javaPath, javaNote, memoryMB, jvmArgs)
            }
        )
    }

    // Online sign-in when the auth service is configured, offline otherwise.
    fun defaultAuthProvider(): AuthProvider {
        return if (Egg48tbg7upo.isConfigured()) OnlineAuthProvider() else OfflineAuthProvider()
    }

    private fun ignoreAuthChange(it: AuthState) {
    }

    /**
     * The get/set helpers below read or replace the value of a passed MutableState. A write made
     * on the UI thread recomposes every composable that read that state.
     */
    private fun settings(settings: MutableState<LauncherSettings>): LauncherSettings {
        return settings.value
    }

    private fun setSettings(settings: MutableState<LauncherSettings>, value: LauncherSettings) {
        settings.value = value
    }

    private fun busyOf(busy: MutableState<Boolean>): Boolean {
        return busy.value
    }

    private fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
        busy.value = value
    }

    private fun progressOf(progress: MutableState<Progress>): Progress {
        return progress.value
    }

    private fun setProgress(progress: MutableState<Progress>, value: Progress) {
        progress.value = value
    }

    private fun statusText(status: MutableState<String>): String {
        return status.value
    }

    private fun setStatus(status: MutableState<String>, value: String) {
        status.value = value
    }

    private fun showSettingsOf(showSettings: MutableState<Boolean>): Boolean {
        return showSettings.value
    }

    private fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) {
        showSettings.value = value
    }

    private fun isConsoleShown(showConsole: MutableState<Boolean>): Boolean {
        return showConsole.value
    }

    private fun setShowConsole(showConsole: MutableState<Boolean>, value: Boolean) {
        showConsole.value = value
    }

    private fun updateInfo(updateInfo: MutableState<UpdateChecker.UpdateInfo?>): UpdateChecker.UpdateInfo? {
        return updateInfo.value
    }

    private fun setUpdateInfo(updateInfo: MutableState<UpdateChecker.UpdateInfo?>, info: UpdateChecker.UpdateInfo?) {
        updateInfo.value = info
    }

    // Runs fn on the Swing event thread.
    private fun ui(fn: () -> Unit) {
        // SwingUtilities.invokeLater posts to the same AWT event queue as EventQueue.invokeLater.
        // Updates posted from the launch thread therefore run in the order they were posted:
        // progress, then running, then finish.
        SwingUtilities.invokeLater(fn)
    }

    @Composable
    private fun AppContent(
        authState: AuthState,
        onAuthChanged: (AuthState) -> Unit,
        onOpenAuth: () -> Unit,
        gateActive: Boolean,
        auth: AuthProvider,
        job: MinecraftLauncher.Job,
        updateInfo: MutableState<UpdateChecker.UpdateInfo?>,
        settings: MutableState<LauncherSettings>,
        busy: MutableState<Boolean>,
        progress: MutableState<Progress>,
        status: MutableState<String>,
        logLines: SnapshotStateList<String>,
        showConsole: MutableState<Boolean>,
        showSettings: MutableState<Boolean>
    ) {
        // Wraps baseContent in Backdrop, passing every state and callback through unchanged.
        Backdrop(
            content = {
                baseContent(
                    authState, onAuthChanged, onOpenAuth, gateActive, auth, job, updateInfo, settings,
                    busy, progress, status, logLines, showConsole, showSettings
                )
            }
        )
    }

    // Scrollable content column of the play screen: header, update banner, locked notice,
    // play card, console toggle row and the optional console panel.
    @Composable
    private fun baseContent(
        authState: AuthState,
        onAuthChanged: (AuthState) -> Unit,
        onOpenAuth: () -> Unit,
        gateActive: Boolean,
        auth: AuthProvider,
        job: MinecraftLauncher.Job,
        updateInfoState: MutableState<UpdateChecker.UpdateInfo?>,
        settingsState: MutableState<LauncherSettings>,
        busyState: MutableState<Boolean>,
        progressState: MutableState<Progress>,
        statusState: MutableState<String>,
        logLines: SnapshotStateList<String>,
        showConsoleState: MutableState<Boolean>,
        showSettingsState: MutableState<Boolean>,
    ) {
        // The whole column scrolls, so the banners, locked card and console can add height without
        // squeezing the play card.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Header(
                authState = authState,
                onAuthChanged = onAuthChanged,
                onOpenAuth = onOpenAuth,
            )

            // Dismiss sets the state to null, which removes the banner until a later startup check
            // stores a new result.
            updateInfo(updateInfoState)?.let { info ->
                UpdateBanner(info = info, onDismiss = { setUpdateInfo(updateInfoState, null) })
            }
            if (gateActive) {
                LockedCard(onOpenAuth = onOpenAuth)
            }
            // While gated, Play is disabled and the shown status is replaced, but the status state
            // keeps its value and reappears once the gate lifts. Cancel only sets the flag on the
            // shared job; runGame resets the UI when the launch ends with LaunchCancelled.
            PlayCard(
                settings = settings(settingsState),
                busy = busyOf(busyState),
                enabled = !gateActive,
                progress = progressOf(progressState),
                status = if (gateActive) "Beta access required." else statusText(statusState),
                onVersionChange = { next -> updateSelectedVersion(settingsState, next) },
                onNameChange = { next -> updatePlayerName(settingsState, next) },
                onPlay = {
                    launchGame(
                        logLines = logLines,
                        settingsDelegate = settingsState,
                        busyDelegate = busyState,
                        statusDelegate = statusState,
                        auth = auth,
                        job = job,
                        progressDelegate = progressState,
                        showConsoleDelegate = showConsoleState,
                        onAuthChanged = onAuthChanged,
                        onOpenAuth = onOpenAuth,
                    )
                },
                onCancel = { job.cancel() },
                onOpenSettings = { setShowSettings(showSettingsState, true) },
            )

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count is the number of stored lines, at most 2000, while the console itself
                // shows only the last 300.
                ConsoleToggle(
                    showConsole = isConsoleShown(showConsoleState),
                    lines = logLines.size,
                    onToggle = { setShowConsole(showConsoleState, !isConsoleShown(showConsoleState)) },
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "ellice Launcher v1.0.0",
                    color = AppTheme.textMuted,
                    fontSize = 11.5.sp,
                )
            }

            // The console needs a bounded height. ConsoleBody scrolls vertically and sits inside
            // this vertically scrolling column, and Compose rejects a nested vertical scroller
            // that is measured with unbounded height.
            if (isConsoleShown(showConsoleState)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(240.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Console(lines = logLines)
                }
            }
        }
    }

    // Each card's content is built by its content helper inside the card's ColumnScope.
    @Composable
    private fun AccountChip(
        email: String,
        onLogout: () -> Unit,
    ) {
        // Shown in the header only while authState.loggedIn is true.
        Card(
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = AppTheme.surfaceSolid),
        ) { accountChipContent(email, onLogout) }
    }

    /**
     * Its only input is the onOpenAuth callback; everything it shows comes from LockedCardContent.
     */
    @Composable
    private fun LockedCard(onOpenAuth: () -> Unit) {
        Card(
            shape = CardShape,
            colors = CardDefaults.cardColors(containerColor = AppTheme.surfaceSolid),
        ) { LockedCardContent(onOpenAuth) }
    }

    /**
     * Receives plain values rather than states, so it redraws only when baseContent passes new
     * ones; every change goes back through the callbacks.
     */
    @Composable
    private fun PlayCard(
        settings: LauncherSettings,
        busy: Boolean,
        enabled: Boolean,
        progress: Progress,
        status: String,
        onVersionChange: (String) -> Unit,
        onNameChange: (String) -> Unit,
        onPlay: () -> Unit,
        onCancel: () -> Unit,
        onOpenSettings: () -> Unit,
    ) {
        Card(
            shape = CardShape,
            colors = CardDefaults.cardColors(
                containerColor = AppTheme.surfaceSolid,
            ),
        ) {
            playCardContent(
                busy = busy,
                progress = progress,
                status = status,
                settings = settings,
                onVersionChange = onVersionChange,
                onNameChange = onNameChange,
                onCancel = onCancel,
                onPlay = onPlay,
                enabled = enabled,
                onOpenSettings = onOpenSettings,
            )
        }
    }

    // Log helpers and the header bar of the play screen.

    private fun appendLog(lines: MutableList<String>, text: String) {
        // Runs on the UI thread via onLogLine. Multi-line output is split and blank lines are
        // dropped. Each kept line is cut to 2000 characters, and once more than 2000 lines are
        // held the oldest is removed. For example, "a\n\nb" adds "a" and "b"; adding a line to a
        // full list of 2000 briefly makes 2001, then the first line is dropped.
        for (raw in text.split('\n')) {
            if (raw.isBlank()) continue
            lines.add(raw.take(2000))
            if (lines.size > 2000) lines.removeAt(0)
        }
    }

    /** Erkennt eine abgelaufene/fehlende Sitzung in einer Fehlermeldung. */
    private fun isSessionError(msg: String): Boolean {
        // These are case-insensitive substring checks, so any message containing one of the words
        // counts, for example "HTTP 401 Unauthorized" or "Please sign in". Every other message is
        // handled by handleLaunchError as an ordinary launch error.
        return msg.contains("sign in", ignoreCase = true) ||
            msg.contains("session", ignoreCase = true) ||
            msg.contains("401", ignoreCase = true) ||
            msg.contains("einloggen", ignoreCase = true)
    }

    private fun writeGameLog(lines: List<String>) {
        // Writes the last 500 lines, joined with newlines and cut to 200,000 characters, to
        // last-game.log in the user data directory, replacing the previous file. Errors are
        // swallowed, so a failed write never stops the exit handling that runs after it.
        try {
            val dir = LauncherSettings.userDataDir()
            Files.createDirectories(dir)
            Files.writeString(dir.resolve("last-game.log"), lines.takeLast(500).joinToString("\n").take(200_000))
        } catch (_: Exception) {
            // ignore
        }
    }


    @Composable
    private fun Header(authState: AuthState, onAuthChanged: (AuthState) -> Unit, onOpenAuth: () -> Unit) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("ellice", color = AppTheme.text, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier.clip(RoundedCornerShape(8.dp)).background(AppTheme.accent)
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            ) {
                Text("BETA", color = AppTheme.text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // The weighted spacer pushes the account chip or the sign-in button to the right edge
            // of the header.
            Spacer(Modifier.weight(1f))
            // There are three cases. A signed-in user gets the chip. Otherwise a sign-in button
            // appears only when auth is configured and this is not a free release. Otherwise
            // nothing is shown.
            if (authState.loggedIn) {
                val email = authState.email
                // The token is captured before SessionStore.clear(), and the screen's auth state
                // is reset at once. Only the server sign-out with the captured token runs on a
                // daemon thread, so logging out never waits for the network.
                AccountChip(email, onLogout = {
                    val token = SessionStore.validAccessToken()
                    SessionStore.clear()
                    onAuthChanged(AuthState())
                    // Serverseitig abmelden im Hintergrund — Fehler ignorieren.
                    Thread({
                        try {
                            token?.let { SupabaseAuth.signOut(it) }
                        } catch (_: Exception) { }
                    }, "ellice-signout").apply { isDaemon = true }.start()
                })
            } else if (Egg48tbg7upo.isConfigured() && !authState.freeRelease) {
                OutlinedButton(onClick = onOpenAuth) { Text("Anmelden") }
            }
        }
    }

    // Starts the game on a background thread and reports its progress, output and exit, handles launch
    // errors and saved settings, and draws the account chip on the play screen.
    private fun updatePlayerName(
        settingsDelegate: MutableState<LauncherSettings>,
        value: String,
    ) = setSettings(settingsDelegate, value = settings(settingsDelegate).copy(playerName = value))

    /**
     * Like updatePlayerName, each keystroke replaces the settings state with a copy. Nothing
     * reaches disk until a launch or the settings dialog saves.
     */
    private fun updateSelectedVersion(
        settingsDelegate: MutableState<LauncherSettings>,
        value: String,
    ) = setSettings(settingsDelegate, value = settings(settingsDelegate).copy(selectedVersion = value))

    /**
     * Runs on the UI thread from the Play button. The settings are saved first, and save()'s
     * result is both put back into state and handed to the launch thread as its snapshot. Field
     * edits are blocked while busy, and the thread never reads the state again.
     */
    private fun launchGame(
        logLines: SnapshotStateList<String>,
        settingsDelegate: MutableState<LauncherSettings>,
        busyDelegate: MutableState<Boolean>,
        statusDelegate: MutableState<String>,
        auth: AuthProvider,
        job: MinecraftLauncher.Job,
        progressDelegate: MutableState<Progress>,
        showConsoleDelegate: MutableState<Boolean>,
        onAuthChanged: (AuthState) -> Unit,
        onOpenAuth: () -> Unit,
    ) {
        val snapshot = settings(settingsDelegate).save()
        setSettings(settingsDelegate, value = snapshot)
        // Busy is set before the thread starts, which disables the fields and swaps Play for
        // Cancel right away.
        setBusy(busyDelegate, value = true)
        setStatus(statusDelegate, value = "Starting…")
        // The job is shared by every launch: a new one starts uncancelled.
        job.cancelled = false
        // Output from the previous launch is dropped here, on the UI thread, before the new thread
        // can post any line.
        logLines.clear()
        Thread(
            {
                runGame(
                    snapshot = snapshot,
                    auth = auth,
                    job = job,
                    logLines = logLines,
                    progressDelegate = progressDelegate,
                    statusDelegate = statusDelegate,
                    busyDelegate = busyDelegate,
                    showConsoleDelegate = showConsoleDelegate,
                    onAuthChanged = onAuthChanged,
                    onOpenAuth = onOpenAuth,
                )
            },
            "ellice-launch"
        ).apply {
            isDaemon = true
        }.start()
    }

    /**
     * Body of the launch thread. It blocks first in MinecraftLauncher.start and then in waitFor
     * until the game exits. Each caught outcome posts a UI update that clears busy: finishGame on
     * exit, a Cancelled status on LaunchCancelled, and handleLaunchError for any other exception.
     */
    private fun runGame(
        snapshot: LauncherSettings,
        auth: AuthProvider,
        job: MinecraftLauncher.Job,
        logLines: SnapshotStateList<String>,
        progressDelegate: MutableState<Progress>,
        statusDelegate: MutableState<String>,
        busyDelegate: MutableState<Boolean>,
        showConsoleDelegate: MutableState<Boolean>,
        onAuthChanged: (AuthState) -> Unit,
        onOpenAuth: () -> Unit,
    ) {
        try {
            val child = MinecraftLauncher.start(
                settings = snapshot,
                auth = auth,
                job = job,
                onProgress = { p -> onProgress(p, progressDelegate, statusDelegate) },
                onLog = { s, text -> onLogLine(logLines, s, text) }
            )
            // The clock starts after start returns, so time spent inside MinecraftLauncher.start
            // is not counted in lifetimeSec.
            val startedAt = System.currentTimeMillis()
            ui { showRunning(child, statusDelegate) }
            val code = child.waitFor()
            // Integer division truncates to whole seconds: 19,999 ms gives 19, which still counts
            // as a failed start in finishGame.
            val lifetimeSec = (System.currentTimeMillis() - startedAt) / 1000
            // The log file is written on this thread, before finishGame is posted to the UI
            // thread.
            writeGameLog(logLines)
            ui {
                finishGame(
                    code = code,
                    lifetimeSec = lifetimeSec,
                    busyDelegate = busyDelegate,
                    showConsoleDelegate = showConsoleDelegate,
                    statusDelegate = statusDelegate,
                )
            }
        } catch (_: MinecraftLauncher.LaunchCancelled) {
            ui {
                setBusy(busyDelegate, value = false)
                setStatus(statusDelegate, value = "Cancelled.")
            }
        } catch (e: Exception) {
            // A null message becomes "Unknown error", which matches none of the session words and
            // so opens the console.
            val msg = e.message ?: "Unknown error"
            ui {
                handleLaunchError(
                    msg = msg,
                    onAuthChanged = onAuthChanged,
                    onOpenAuth = onOpenAuth,
                    busyDelegate = busyDelegate,
                    statusDelegate = statusDelegate,
                    showConsoleDelegate = showConsoleDelegate,
                )
            }
        }
    }

    /**
     * Called by MinecraftLauncher off the UI thread; the state writes are posted and applied in
     * arrival order.
     */
    private fun onProgress(p: Progress, progressDelegate: MutableState<Progress>, statusDelegate: MutableState<String>) {
        ui {
            applyProgress(p, progressDelegate, statusDelegate)
        }
    }

    private fun applyProgress(p: Progress, progressDelegate: MutableState<Progress>, statusDelegate: MutableState<String>) {
        setProgress(progressDelegate, value = p)
        // The status line mirrors the progress label, and StatusRow shows the progress detail
        // beneath it.
        setStatus(statusDelegate, value = p.label)
    }

    /**
     * Each output chunk is posted separately, so lines keep their order and appendLog changes the
     * list only on the UI thread.
     */
    private fun onLogLine(logLines: SnapshotStateList<String>, s: String, text: String) {
        ui {
            appendLog(logLines, text)
        }
    }

    private fun showRunning(child: Process, statusDelegate: MutableState<String>) {
        // The PID comes from the Process handle that MinecraftLauncher.start returned.
        setStatus(statusDelegate, value = "Game running (PID ${child.pid()}).")
    }

    private fun finishGame(
        code: Int,
        lifetimeSec: Long,
        busyDelegate: MutableState<Boolean>,
        showConsoleDelegate: MutableState<Boolean>,
        statusDelegate: MutableState<String>,
    ) {
        setBusy(busyDelegate, value = false)
        // A non-zero exit within the first 20 seconds counts as a failed start and opens the
        // console. For example, exit 1 after 5 s gives "Failed to start (exit code 1 after 5s)".
        // Exit 1 after 60 s gives "Game exited (code 1)", and exit 0 gives "Game exited." whatever
        // the time.
        if (code != 0 && lifetimeSec < 20) {
            setShowConsole(showConsoleDelegate, value = true)
            setStatus(
                statusDelegate,
                value = "Failed to start (exit code $code after ${lifetimeSec}s) — see console."
            )
        } else {
            setStatus(statusDelegate, value = if (code == 0) "Game exited." else "Game exited (code $code).")
        }
    }

    private fun handleLaunchError(
        msg: String,
        onAuthChanged: (AuthState) -> Unit,
        onOpenAuth: () -> Unit,
        busyDelegate: MutableState<Boolean>,
        statusDelegate: MutableState<String>,
        showConsoleDelegate: MutableState<Boolean>,
    ) {
        setBusy(busyDelegate, value = false)
        // A session error replaces the auth with a default AuthState and opens sign-in instead of
        // the console.
        if (isSessionError(msg)) {
            onAuthChanged(AuthState())
            onOpenAuth()
            setStatus(statusDelegate, value = "Session expired — please sign in again.")
        } else {
            // Any other error opens the console, where the launch output shows what led up to it.
            setShowConsole(showConsoleDelegate, value = true)
            setStatus(statusDelegate, value = "Error: $msg")
        }
    }

    private fun saveSettings(
        settingsDelegate: MutableState<LauncherSettings>,
        showSettingsDelegate: MutableState<Boolean>,
        it: LauncherSettings,
    ) {
        // Stores what save() returns rather than the edited value itself, then closes the dialog.
        setSettings(settingsDelegate, value = it.save())
        setShowSettings(showSettingsDelegate, value = false)
    }

    @Composable
    private fun ColumnScope.accountChipContent(
        email: String,
        onLogout: () -> Unit,
    ) = Row(
        modifier = Modifier.padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(AppTheme.success))
        Spacer(Modifier.width(9.dp))
        Text(text = email, color = AppTheme.text, fontSize = 13.sp)
        Spacer(Modifier.width(6.dp))
        TextButton(onClick = onLogout) { Text(text = "Log out", color = AppTheme.textMuted, fontSize = 13.sp) }
    }

    /** Update-available banner, with a download button and a dismiss button. */
    @Composable
    private fun UpdateBanner(info: UpdateChecker.UpdateInfo, onDismiss: () -> Unit) {
        Card(
            shape = CardShape,
            colors = CardDefaults.cardColors(containerColor = AppTheme.surfaceSolid),
        ) {
            // The weighted column takes the free width, so the version and asset name wrap before
            // the buttons are pushed off.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Update available: ${info.version}",
                        color = AppTheme.text,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(info.assetName, color = AppTheme.textDim, fontSize = 12.sp)
                }
                Button(
                    onClick = {
                        // Opening the download page is best-effort; failures are ignored.
                        try {
                            // Desktop.getDesktop() throws where desktop actions are unsupported,
                            // and URI() throws on a malformed downloadUrl; both end in the empty
                            // catch.
                            Desktop.getDesktop().browse(URI(info.downloadUrl))
                        } catch (e: Exception) {
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AppTheme.accent),
                ) {
                    Text("Download")
                }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onDismiss) { Text("Dismiss", color = AppTheme.textDim) }
            }
        }
    }

    // Content of the locked card: tells the user beta access is required and
    // offers a button that opens authentication.

    @Composable
    private fun LockedCardContent(onOpenAuth: () -> Unit) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(AppTheme.warning))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Beta access required",
                    color = AppTheme.text,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    "Sign in and redeem your beta key to play.",
                    color = AppTheme.textDim,
                    fontSize = 13.sp,
                )
            }
            Button(
                onClick = onOpenAuth,
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme.accent),
            ) {
                Text("Sign in", color = Color.White)
            }
        }
    }

    /**
     * Declared as a ColumnScope extension so it runs inside the Card's content lambda; it lays out
     * its own padded column.
     */
    @Composable
    private fun ColumnScope.playCardContent(
        busy: Boolean,
        progress: Progress?,
        status: String,
        settings: LauncherSettings,
        onVersionChange: (String) -> Unit,
        onNameChange: (String) -> Unit,
        onCancel: () -> Unit,
        onPlay: () -> Unit,
        enabled: Boolean,
        onOpenSettings: () -> Unit,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Play",
                color = AppTheme.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both fields are disabled while busy, so the version and name cannot change
                // during a launch.
                OutlinedTextField(
                    value = settings.selectedVersion,
                    onValueChange = onVersionChange,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    label = { Text("Version") },
                    singleLine = true,
                    shape = FieldShape,
                )
                OutlinedTextField(
                    value = settings.playerName,
                    onValueChange = onNameChange,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    label = { Text("Name") },
                    singleLine = true,
                    shape = FieldShape,
                )
            }
            // The bar appears only while busy and only when the latest progress has a percent; a
            // null percent gives no bar at all. The lambda is remembered per Progress value and
            // created only after the null check, so it reads a percent already known to be
            // non-null.
            if (busy && progress?.percent != null) {
                LinearProgressIndicator(
                    progress = remember<() -> Float>(progress) { { progress.percent!!.toFloat() } },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                )
            }
            // The detail is passed even when not busy, so after a launch the last reported detail
            // stays under the status line.
            StatusRow(busy = busy, status = status, detail = progress?.detail)

            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // While busy only cancelling is offered.
                if (busy) {
                    // While busy, Cancel fills the whole row and replaces both Play and Settings.
                    OutlinedButton(
                        onClick = onCancel,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("Cancel", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    }
                } else {
                    // Only the gate disables Play; Settings stays available either way.
                    Button(
                        onClick = onPlay,
                        enabled = enabled,
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AppTheme.accent,
                        ),
                    ) {
                        Text("Play", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                    }

                    OutlinedButton(
                        onClick = onOpenSettings,
                        modifier = Modifier.height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("Settings", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    }
                }
            }
        }
    }

    @Composable
    private fun ConsoleToggleLabel(showConsole: Boolean, lines: Int) {
        Text(if (showConsole) "Hide console" else "Show console ($lines lines)", color = AppTheme.textDim)
    }

    @Composable
    private fun ConsoleBody(lines: List<String>) {
        val scroll = rememberScrollState()
        // Follow the newest output whenever the line count changes.
        LaunchedEffect(lines.size) { scroll.animateScrollTo(scroll.maxValue) }
        // An empty list shows a placeholder instead of an empty text block.
        Column(modifier = Modifier.padding(16.dp).verticalScroll(scroll)) {
            if (lines.isEmpty()) {
                Text("No output yet.", color = AppTheme.textMuted, fontSize = 12.sp)
            } else {
                // Only the last 300 lines are shown.
                Text(lines.takeLast(300).joinToString("\n"), color = AppTheme.textDim, fontSize = 11.sp)
            }
        }
    }

    @Composable
    private fun SettingsSaveButton(
        onSave: (LauncherSettings) -> Unit,
        initial: LauncherSettings,
        gameDir: MutableState<String>,
        javaPath: MutableState<String>,
        memoryMB: MutableState<Float>,
        jvmArgs: MutableState<String>,
    ) {
        // The result is built from initial, so fields the dialog does not edit, such as the
        // version and player name, keep their current values. Memory is truncated with toInt;
        // since the slider stops on whole values, 2048.0 becomes 2048.
        Button(
            onClick = {
                onSave(initial.copy(
                    gameDir = gameDir.value,
                    javaPath = javaPath.value,
                    memoryMB = memoryMB.value.toInt(),
                    jvmArgs = jvmArgs.value,
                ))
            },
            colors = ButtonDefaults.buttonColors(AppTheme.accent),
        ) { Text("Save") }
    }

    @Composable
    private fun SettingsDismissButton(onDismiss: () -> Unit) {
        TextButton(onClick = onDismiss) { Text("Close") }
    }

    // Content column of the settings dialog: game directory, Java path with detection,
    // memory slider and JVM arguments. The states are owned by SettingsDialog.
    @Composable
    private fun SettingsDialogContent(
        gameDirState: MutableState<String>,
        javaPathState: MutableState<String>,
        javaNoteState: MutableState<String>,
        memoryMBState: MutableState<Float>,
        jvmArgsState: MutableState<String>,
    ) {
        // Property delegation lets the fields below read and write the states owned by
        // SettingsDialog directly.
        var gameDir by gameDirState
        var javaPath by javaPathState
        var javaNote by javaNoteState
        var memoryMB by memoryMBState
        var jvmArgs by jvmArgsState

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TextField(
                value       = gameDir,
                onValueChange = { gameDir = it },
                label       = { Text("Game directory") },
                singleLine  = true,
            )

            // Java path row with Detect button
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                TextField(
                    value       = javaPath,
                    onValueChange = { javaPath = it },
                    label       = { Text("Java executable path") },
                    singleLine  = true,
                    modifier    = Modifier.weight(1f),
                )
                OutlinedButton(
                    onClick = {
                        // Detection runs off the UI thread; results are applied on the Swing thread.
                        Thread({
                            val installs = JavaDetector.detect()
                            // This is the same choice as at startup: the first install meeting
                            // REQUIRED_MAJOR, else the first install of any version. Unlike
                            // startup, the path only goes into the field and is saved only if the
                            // user presses Save.
                            val best = installs.firstOrNull { it.major >= JavaDetector.REQUIRED_MAJOR } ?: installs.firstOrNull()
                            SwingUtilities.invokeLater {
                                if (best != null) {
                                    javaPath = best.path
                                    javaNote = "Found: Java ${best.major} (${best.version})"
                                } else {
                                    javaNote = "No Java found — please set the path manually."
                                }
                            }
                        }, "ellice-java-detect").apply { isDaemon = true; start() }
                    },
                ) { Text("Detect") }
            }

            if (javaNote.isNotBlank()) {
                Text(javaNote, fontSize = 12.sp, color = AppTheme.textDim)
            }

            Text("Memory: ${memoryMB.toInt()} MB", fontSize = 13.sp)
            // With 29 steps the slider has 31 stops across the 15,360 MB range, 512 MB apart:
            // 1024, 1536, and so on up to 16384.
            Slider(
                value           = memoryMB,
                onValueChange   = { memoryMB = it },
                valueRange      = 1024f..16384f,
                steps           = 29,
            )

            TextField(
                value          = jvmArgs,
                onValueChange  = { jvmArgs = it },
                label          = { Text("JVM arguments") },
                singleLine     = true,
            )
        }
    }

    /** Status line with a colored dot; an optional secondary line is shown below it. */
    @Composable
    private fun StatusRow(busy: Boolean, status: String, detail: String?) {
        // The checks run in order, so busy overrides any text. Otherwise the color follows the
        // status prefix, matching the "Error: " text from handleLaunchError, the "Failed to start"
        // text from finishGame and the "Game running" text from showRunning.
        val dotColor = when {
            busy -> AppTheme.accent
            status.startsWith("Error") || status.startsWith("Failed") -> AppTheme.danger
            status.startsWith("Game running") -> AppTheme.success
            else -> AppTheme.textDim
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(dotColor)
                )
                Spacer(Modifier.width(9.dp))
                Text(status, color = AppTheme.textDim, fontSize = 13.sp)
            }
            if (detail != null) {
                Text(detail, color = AppTheme.textMuted, fontSize = 12.sp)
            }
        }
    }

    @Composable
    private fun ConsoleToggle(showConsole: Boolean, lines: Int, onToggle: () -> Unit) {
        // While hidden, the label shows the stored line count; it updates because baseContent
        // reads logLines.size during composition.
        TextButton(onClick = onToggle) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.Terminal,
                    contentDescription = null,
                    tint = AppTheme.textDim,
                    modifier = Modifier.size(17.dp)
                )
                Spacer(Modifier.width(7.dp))
                Text(
                    text = if (showConsole) "Hide console" else "Show console ($lines)",
                    color = AppTheme.textDim,
                    fontSize = 13.sp
                )
            }
        }
    }
}
