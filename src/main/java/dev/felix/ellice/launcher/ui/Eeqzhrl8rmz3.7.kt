package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.felix.ellice.launcher.theme.E9yysvhxaowm

// Content of the locked card: tells the user beta access is required and
// offers a button that opens authentication.

@Composable
private fun LockedCardContent(onOpenAuth: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 10dp dot clipped to a circle in the theme's warning colour marks the locked state.
        Box(Modifier.size(10.dp).clip(CircleShape).background(E9yysvhxaowm.warning))
        Spacer(Modifier.width(14.dp))
        // Weight 1f gives the text column whatever width the dot, spacer and button leave, so long
        // text wraps instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            Text(
                "Beta access required",
                color = E9yysvhxaowm.text,
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                "Sign in and redeem your beta key to play.",
                color = E9yysvhxaowm.textDim,
                fontSize = 13.sp,
            )
        }
        // The click is passed straight to onOpenAuth, so the card never handles sign-in itself.
        Button(
            onClick = onOpenAuth,
            colors = ButtonDefaults.buttonColors(containerColor = E9yysvhxaowm.accent),
        ) {
            // White is set explicitly because the container colour is overridden with accent.
            Text("Sign in", color = Color.White)
        }
    }
}
