package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.felix.ellice.launcher.core.Ehc1w46tf3y8
import dev.felix.ellice.launcher.theme.E9yysvhxaowm

@Composable
private fun ConsoleToggleLabel(showConsole: Boolean, lines: Int) {
    Text(if (showConsole) "Hide console" else "Show console ($lines lines)", color = E9yysvhxaowm.textDim)
}

@Composable
private fun ConsoleBody(lines: List<String>) {
    // The scroll effect is keyed on the line count only, so a new list of the same length does not
    // scroll again.
    val scroll = rememberScrollState()
    // Follow the newest output whenever the line count changes.
    LaunchedEffect(lines.size) { scroll.animateScrollTo(scroll.maxValue) }
    Column(modifier = Modifier.padding(16.dp).verticalScroll(scroll)) {
        if (lines.isEmpty()) {
            Text("No output yet.", color = E9yysvhxaowm.textMuted, fontSize = 12.sp)
        } else {
            // Only the last 300 lines are shown.
            Text(lines.takeLast(300).joinToString("\n"), color = E9yysvhxaowm.textDim, fontSize = 11.sp)
        }
    }
}

/**
 * The states are read when the button is clicked, so the saved values are whatever they hold at
 * that moment.
 */
@Composable
private fun SettingsSaveButton(
    onSave: (Ehc1w46tf3y8) -> Unit,
    initial: Ehc1w46tf3y8,
    gameDir: MutableState<String>,
    javaPath: MutableState<String>,
    memoryMB: MutableState<Float>,
    jvmArgs: MutableState<String>,
) {
    // Only these four fields are replaced. Every other field keeps its value from initial. Memory
    // is truncated, not rounded, so 2047.9 saves as 2047.
    Button(
        onClick = {
            onSave(initial.copy(
                gameDir = gameDir.value,
                javaPath = javaPath.value,
                memoryMB = memoryMB.value.toInt(),
                jvmArgs = jvmArgs.value,
            ))
        },
        colors = ButtonDefaults.buttonColors(E9yysvhxaowm.accent),
    ) { Text("Save") }
}

@Composable
private fun SettingsDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Close") }
}
