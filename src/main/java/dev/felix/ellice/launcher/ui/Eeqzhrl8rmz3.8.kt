package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.felix.ellice.launcher.core.Ecn044i6oc7
import dev.felix.ellice.launcher.core.Ehc1w46tf3y8
import dev.felix.ellice.launcher.theme.E9yysvhxaowm

object Eeqzhrl8rmz3 {

    /**
     * Callbacks only forward user input; this content holds no state of its own.
     */
    @Composable
    private fun ColumnScope.playCardContent(
        busy: Boolean,
        progress: Ecn044i6oc7?,
        status: String,
        settings: Ehc1w46tf3y8,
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
                color = E9yysvhxaowm.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Version and name edits are locked while busy, so the values in use cannot change
                // mid-run.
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
            // The bar appears only while busy and when a percentage is known; otherwise no bar is
            // drawn, and the status row alone reports activity.
            if (busy && progress?.percent != null) {
                // The lambda is remembered per progress value, so a new value swaps the lambda.
                // The `!!` relies on the null check just above.
                LinearProgressIndicator(
                    progress = remember(progress) { { progress.percent!!.toFloat() } },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                )
            }
            // The status row is always shown; its detail is null whenever there is no progress.
            StatusRow(busy = busy, status = status, detail = progress?.detail)

            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // While busy only cancelling is offered.
                if (busy) {
                    // As the only button in the row, Cancel takes the full width.
                    OutlinedButton(
                        onClick = onCancel,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("Cancel", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    }
                } else {
                    // Play is gated by the caller's `enabled`, separate from `busy`, so it can be
                    // disabled while idle. Its weight gives it the width left beside Settings.
                    Button(
                        onClick = onPlay,
                        enabled = enabled,
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = E9yysvhxaowm.accent,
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

}
