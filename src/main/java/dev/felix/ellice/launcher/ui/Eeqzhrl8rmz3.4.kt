package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.felix.ellice.launcher.core.E2teqkywrx9a
import dev.felix.ellice.launcher.core.Eaybmn8o8jls
import dev.felix.ellice.launcher.core.Ec0pjx95c8cu
import dev.felix.ellice.launcher.core.Ecn044i6oc7
import dev.felix.ellice.launcher.core.Ehc1w46tf3y8
import dev.felix.ellice.launcher.theme.E9yysvhxaowm

// Scrollable content column of the play screen: header, update banner, locked notice,
// play card, console toggle row and the optional console panel.
@Composable
private fun baseContent(
    authState: Eebdy9paav3r,
    onAuthChanged: (String) -> Unit,
    onOpenAuth: () -> Unit,
    gateActive: Boolean,
    auth: Eaybmn8o8jls,
    job: Ec0pjx95c8cu.Job,
    updateInfoState: MutableState<E2teqkywrx9a.UpdateInfo?>,
    settingsState: MutableState<Ehc1w46tf3y8>,
    busyState: MutableState<Boolean>,
    progressState: MutableState<Ecn044i6oc7>,
    statusState: MutableState<String>,
    logLines: SnapshotStateList<String>,
    showConsoleState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
) {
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

        // The banner appears only while update info is non-null. Dismissing clears the stored info
        // rather than just hiding the banner.
        updateInfo(updateInfoState)?.let { info ->
            UpdateBanner(info = info, onDismiss = { setUpdateInfo(updateInfoState, null) })
        }
        // The locked notice sits above the play card and is shown only while gated.
        if (gateActive) {
            LockedCard(onOpenAuth = onOpenAuth)
        }
        // While gated, the card is disabled and shows a fixed status line. statusState is not
        // written here, so its own text comes back once the gate is lifted.
        PlayCard(
            settings = settingsOf(settingsState),
            busy = busyOf(busyState),
            enabled = !gateActive,
            progress = progressOf(progressState),
            status = if (gateActive) "Beta access required." else statusText(statusState),
            onSettingsTextChanged = { next -> onSettingsTextChanged(settingsState, next) },
            onSettingsValueChanged = { next -> onSettingsValueChanged(settingsState, next) },
            onAuth = {
                runAuthFlow(
                    logLines = logLines,
                    settings = settingsState,
                    busy = busyState,
                    status = statusState,
                    auth = auth,
                    job = job,
                    progress = progressState,
                    showConsole = showConsoleState,
                    onAuthChanged = onAuthChanged,
                    onOpenAuth = onOpenAuth,
                )
            },
            onCancel = { job.cancel() },
            onShowSettings = { setShowSettings(showSettingsState, true) },
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge count is the total number of log lines, collected whether or not the
            // console is open.
            ConsoleToggle(
                expanded = isConsoleShown(showConsoleState),
                count = logLines.size,
                onToggle = { setShowConsole(showConsoleState, !isConsoleShown(showConsoleState)) },
            )
            // The weighted spacer takes up the remaining width, pushing the version label to the
            // row's end.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "ellice Launcher v1.0.0",
                color = E9yysvhxaowm.textMuted,
                fontSize = 11.5.sp,
            )
        }

        // verticalScroll gives its children unbounded height, so the console panel gets a fixed
        // 240dp box to keep it bounded inside the scrolling column.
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
