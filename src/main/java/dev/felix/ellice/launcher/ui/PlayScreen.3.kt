package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.felix.ellice.launcher.core.JavaDetector
import dev.felix.ellice.launcher.theme.LauncherColors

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
    // These delegates write through to the caller's states, so edits persist across
    // recompositions.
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
            // The detect thread is a daemon, so a slow scan never keeps the JVM alive after the
            // window closes.
            OutlinedButton(
                onClick = {
                    // Detection runs off the UI thread; results are applied on the Swing thread.
                    Thread({
                        val installs = JavaDetector.detect()
                        // Prefers the first install with major version 25 or higher, otherwise the
                        // first one found; best is null only when detection returns an empty list.
                        val best = installs.firstOrNull { it.major >= 25 } ?: installs.firstOrNull()
                        javax.swing.SwingUtilities.invokeLater {
                            if (best != null) {
                                // This overwrites any path typed by hand.
                                javaPath = best.path
                                javaNote = "Found: Java ${best.major} (${best.version})"
                            } else {
                                // The current path is left as it was.
                                javaNote = "No Java found — please set the path manually."
                            }
                        }
                    }, "ellice-java-detect").apply { isDaemon = true; start() }
                },
            ) { Text("Detect") }
        }

        // A blank note adds no row to the column.
        if (javaNote.isNotBlank()) {
            Text(javaNote, fontSize = 12.sp, color = LauncherColors.TextDim)
        }

        Text("Memory: ${memoryMB.toInt()} MB", fontSize = 13.sp)
        // 29 steps split 1024..16384 into 30 intervals of 512 MB, so the slider snaps to 31
        // values: 1024, 1536, … 16384.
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
