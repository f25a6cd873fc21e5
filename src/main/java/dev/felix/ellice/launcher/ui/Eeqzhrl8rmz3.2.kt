package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.felix.ellice.launcher.core.Efnsrrxiv8o4
import dev.felix.ellice.launcher.core.Egg48tbg7upo
import dev.felix.ellice.launcher.core.Ehc1w46tf3y8
import dev.felix.ellice.launcher.core.Ep1xx4m3f7t
import dev.felix.ellice.launcher.theme.E9yysvhxaowm
import java.nio.file.Files

// This part of the file holds the log helpers and the header bar of the play screen.
// Members declared in other parts of this file and used here:
//   @Composable private fun AccountChip(email: String, onLogout: () -> Unit)

private fun appendLog(lines: MutableList<String>, text: String) {
    for (raw in text.split('\n')) {
        if (raw.isBlank()) continue
        // Each line is cut to 2000 characters, and blank lines are skipped.
        lines.add(raw.take(2000))
        // The list never holds more than 2000 lines, so the oldest line is dropped once it would
        // grow to 2001.
        if (lines.size > 2000) lines.removeAt(0)
    }
}

/** Erkennt eine abgelaufene/fehlende Sitzung in einer Fehlermeldung. */
private fun isSessionError(msg: String): Boolean {
    // These are plain substring checks, so "401" also matches inside longer numbers.
    return msg.contains("sign in", ignoreCase = true) ||
        msg.contains("session", ignoreCase = true) ||
        msg.contains("401", ignoreCase = true) ||
        msg.contains("einloggen", ignoreCase = true)
}

private fun writeGameLog(lines: List<String>) {
    try {
        val dir = Ehc1w46tf3y8.userDataDir()
        Files.createDirectories(dir)
        // This keeps only the last 500 lines, then cuts the joined text to 200,000 characters.
        // Write errors are swallowed.
        Files.writeString(dir.resolve("last-game.log"), lines.takeLast(500).joinToString("\n").take(200_000))
    } catch (_: Exception) {
        // ignore
    }
}


@Composable
private fun Header(authState: Eebdy9paav3r, onAuthChanged: (Eebdy9paav3r) -> Unit, onOpenAuth: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("ellice", color = E9yysvhxaowm.text, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        Box(
            Modifier.clip(RoundedCornerShape(8.dp)).background(E9yysvhxaowm.accent)
                .padding(horizontal = 9.dp, vertical = 4.dp),
        ) {
            Text("BETA", color = E9yysvhxaowm.text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.weight(1f))
        if (authState.loggedIn) {
            val email = authState.email
            // The token is read before clear() because clearing would discard it. The daemon
            // thread keeps the UI from waiting on the network and does not keep the process alive,
            // and sign-out errors are dropped.
            AccountChip(email, onLogout = {
                val token = Ep1xx4m3f7t.validAccessToken()
                Ep1xx4m3f7t.clear()
                onAuthChanged(Eebdy9paav3r())
                // Serverseitig abmelden im Hintergrund — Fehler ignorieren.
                Thread({
                    try {
                        token?.let { Efnsrrxiv8o4.signOut(it) }
                    } catch (_: Exception) { }
                }, "ellice-signout").apply { isDaemon = true }.start()
            })
        } else if (Egg48tbg7upo.isConfigured() && !authState.freeRelease) {
            // The sign-in button appears only when sign-in is configured and this is not a free
            // release.
            OutlinedButton(onClick = onOpenAuth) { Text("Anmelden") }
        }
    }
}
