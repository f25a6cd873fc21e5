package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.felix.ellice.launcher.core.Eaybmn8o8jls
import dev.felix.ellice.launcher.core.Ec0pjx95c8cu
import dev.felix.ellice.launcher.core.Ecn044i6oc7
import dev.felix.ellice.launcher.core.Ehc1w46tf3y8
import dev.felix.ellice.launcher.theme.E9yysvhxaowm

// Starts the game on a background thread and reports its progress, output and exit, handles launch
// errors and saved settings, and draws the account chip on the play screen.
private fun updateSettingsFirst(
    settingsDelegate: MutableState<Ehc1w46tf3y8>,
    value: String,
) = setSettings(settingsDelegate, value = settings(settingsDelegate).copy(name = value))

private fun updateSettingsSecond(
    settingsDelegate: MutableState<Ehc1w46tf3y8>,
    value: String,
) = setSettings(settingsDelegate, value = settings(settingsDelegate).copy(uuid = value))

private fun launchGame(
    logLines: SnapshotStateList<String>,
    settingsDelegate: MutableState<Ehc1w46tf3y8>,
    busyDelegate: MutableState<Boolean>,
    statusDelegate: MutableState<String>,
    auth: Eaybmn8o8jls,
    job: Ec0pjx95c8cu.Job,
    progressDelegate: MutableState<Ecn044i6oc7>,
    showConsoleDelegate: MutableState<Boolean>,
    onAuthChanged: (Eebdy9paav3r) -> Unit,
    onOpenAuth: () -> Unit,
) {
    // Launch works from this saved snapshot, so edits made to the settings while the game runs do
    // not reach the running launch.
    val snapshot = settings(settingsDelegate).save()
    setSettings(settingsDelegate, value = snapshot)
    setBusy(busyDelegate, value = true)
    setStatus(statusDelegate, value = "Starting…")
    // Cleared before the thread starts so the console shows only this launch's output.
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
        // A daemon thread does not keep the JVM alive if the launcher closes while the game is
        // still running.
        isDaemon = true
    }.start()
}

private fun runGame(
    snapshot: Ehc1w46tf3y8,
    auth: Eaybmn8o8jls,
    job: Ec0pjx95c8cu.Job,
    logLines: SnapshotStateList<String>,
    progressDelegate: MutableState<Ecn044i6oc7>,
    statusDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    showConsoleDelegate: MutableState<Boolean>,
    onAuthChanged: (Eebdy9paav3r) -> Unit,
    onOpenAuth: () -> Unit,
) {
    try {
        val child = Ec0pjx95c8cu.start(
            settings = snapshot,
            auth = auth,
            job = job,
            onProgress = { p -> onProgress(p, progressDelegate, statusDelegate) },
            onLogLine = { s, text -> onLogLine(logLines, s, text) }
        )
        // Taken after start returns, so time spent inside start does not count towards the
        // lifetime.
        val startedAt = System.currentTimeMillis()
        ui { showRunning(child, statusDelegate) }
        val code = child.waitFor()
        // Whole seconds, rounded down: 19999 ms gives 19.
        val lifetimeSec = (System.currentTimeMillis() - startedAt) / 1000
        // Runs on the launch thread before the final status is posted.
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
    } catch (_: Ec0pjx95c8cu.LaunchCancelled) {
        // This handler comes before the general one, so a cancel shows "Cancelled." and never
        // opens the console.
        ui {
            setBusy(busyDelegate, value = false)
            setStatus(statusDelegate, value = "Cancelled.")
        }
    } catch (e: Exception) {
        // A null message still yields a status instead of "Error: null".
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
 * Called on the launch thread, so the state change is posted through ui rather than applied
 * directly.
 */
private fun onProgress(p: Ecn044i6oc7, progressDelegate: MutableState<Ecn044i6oc7>, statusDelegate: MutableState<String>) {
    ui {
        applyProgress(p, progressDelegate, statusDelegate)
    }
}

private fun applyProgress(p: Ecn044i6oc7, progressDelegate: MutableState<Ecn044i6oc7>, statusDelegate: MutableState<String>) {
    setProgress(progressDelegate, value = p)
    setStatus(statusDelegate, value = p.label)
}

private fun onLogLine(logLines: SnapshotStateList<String>, s: String, text: String) {
    ui {
        appendLog(logLines, text)
    }
}

private fun showRunning(child: Process, statusDelegate: MutableState<String>) {
    setStatus(statusDelegate, value = "Game running (PID ${child.pid()}).")
}

private fun finishGame(
    code: Int,
    lifetimeSec: Long,
    busyDelegate: MutableState<Boolean>,
    showConsoleDelegate: MutableState<Boolean>,
    statusDelegate: MutableState<String>,
) {
    // Busy is cleared first on every ending path, so the launch control is always released.
    setBusy(busyDelegate, value = false)
    // A nonzero exit within 20 s counts as a failed start and opens the console. Code 1 after 19 s
    // is a failure, but code 1 after 20 s only reports "Game exited (code 1)".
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
    onAuthChanged: (Eebdy9paav3r) -> Unit,
    onOpenAuth: () -> Unit,
    busyDelegate: MutableState<Boolean>,
    statusDelegate: MutableState<String>,
    showConsoleDelegate: MutableState<Boolean>,
) {
    setBusy(busyDelegate, value = false)
    // A session error replaces the auth with a default Eebdy9paav3r and opens sign-in instead of
    // the console.
    if (isSessionError(msg)) {
        onAuthChanged(Eebdy9paav3r())
        onOpenAuth()
        setStatus(statusDelegate, value = "Session expired — please sign in again.")
    } else {
        setShowConsole(showConsoleDelegate, value = true)
        setStatus(statusDelegate, value = "Error: $msg")
    }
}

private fun saveSettings(
    settingsDelegate: MutableState<Ehc1w46tf3y8>,
    showSettingsDelegate: MutableState<Boolean>,
    it: Ehc1w46tf3y8,
) {
    // The state holds what save returns, not the edited copy passed in.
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
    Box(Modifier.size(8.dp).clip(CircleShape).background(E9yysvhxaowm.success))
    Spacer(Modifier.width(9.dp))
    Text(text = email, color = E9yysvhxaowm.text, fontSize = 13.sp)
    Spacer(Modifier.width(6.dp))
    TextButton(onClick = onLogout) { Text(text = "Log out", color = E9yysvhxaowm.textMuted, fontSize = 13.sp) }
}
