package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.felix.ellice.launcher.theme.E9yysvhxaowm

/** Status line with a colored dot; an optional secondary line is shown below it. */
@Composable
private fun StatusRow(busy: Boolean, status: String, detail: String?) {
    // The order matters: busy wins over any status text, so an "Error…" status shows the accent
    // dot while busy is true. Matching is by case-sensitive prefix only.
    val dotColor = when {
        busy -> E9yysvhxaowm.accent
        status.startsWith("Error") || status.startsWith("Failed") -> E9yysvhxaowm.danger
        status.startsWith("Game running") -> E9yysvhxaowm.success
        else -> E9yysvhxaowm.textDim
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
            // The text is always dim; only the dot carries the state color.
            Text(status, color = E9yysvhxaowm.textDim, fontSize = 13.sp)
        }
        // A null detail adds no second child, so the 3.dp spacing never appears. An empty string
        // still adds a line.
        if (detail != null) {
            Text(detail, color = E9yysvhxaowm.textMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Shows the line count only while the console is hidden.
 */
@Composable
private fun ConsoleToggle(showConsole: Boolean, lines: Int, onToggle: () -> Unit) {
    TextButton(onClick = onToggle) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the label beside it names the action.
            Icon(
                imageVector = Icons.Filled.Terminal,
                contentDescription = null,
                tint = E9yysvhxaowm.textDim,
                modifier = Modifier.size(17.dp)
            )
            Spacer(Modifier.width(7.dp))
            Text(
                text = if (showConsole) "Hide console" else "Show console ($lines)",
                color = E9yysvhxaowm.textDim,
                fontSize = 13.sp
            )
        }
    }
}
