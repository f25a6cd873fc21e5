package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.felix.ellice.launcher.core.E2teqkywrx9a
import dev.felix.ellice.launcher.theme.E9yysvhxaowm

import java.awt.Desktop
import java.net.URI

// Card announcing an available update, with a download button and a dismiss button.
@Composable
private fun UpdateBanner(info: E2teqkywrx9a.UpdateInfo, onDismiss: () -> Unit) {
    Card {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight 1 gives the text column all width left after the buttons, keeping both
            // buttons pinned to the right edge whatever the version or asset name length.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Update available: ${info.version}",
                    color = E9yysvhxaowm.Text,
                    fontWeight = FontWeight.Medium,
                )
                Text(info.assetName, color = E9yysvhxaowm.TextDim, fontSize = 12.sp)
            }
            Button(
                onClick = {
                    // Opening the download page is best-effort; failures are ignored.
                    try {
                        // URI rejects a malformed downloadUrl, and getDesktop or browse throw
                        // where no desktop or default browser is available; all of these are
                        // caught, so the click then has no visible effect.
                        Desktop.getDesktop().browse(URI(info.downloadUrl))
                    } catch (e: Exception) {
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = E9yysvhxaowm.Accent),
            ) {
                Text("Download")
            }
            // Fixed gap so the two buttons don't touch.
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = onDismiss) { Text("Dismiss", color = E9yysvhxaowm.TextDim) }
        }
    }
}
