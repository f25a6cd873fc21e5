/*
 * Holds the composable lambdas that fill the sign-in window's text-field labels, button contents
 * and two status cards. Each is a val on an object, so the same lambda instance is returned on
 * every access. The card bodies are ColumnScope extensions and the button contents are RowScope
 * extensions, so each fits only a slot that gives that receiver.
 */
package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.felix.ellice.launcher.theme.AppTheme

/** Composable pieces of the sign-in window: field labels, button contents and card bodies. */
object AuthScreenLambdas {
    /** Body of the card shown when no Supabase project is configured. */
    val notConfiguredCardBody: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title uses the full-strength text color at 15sp, and the explanation below it is
            // dimmer and smaller.
            Text("Sign-in not configured", color = AppTheme.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The 18sp line height spaces the 13sp lines of the message once it wraps across the
            // full card width.
            Text(
                "No Supabase project is set (ELLICE_SUPABASE_URL and ELLICE_SUPABASE_ANON_KEY). Play needs no account.",
                color = AppTheme.textDim,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }

    /**
     * The labels set no color or size, so Text takes them from the surrounding text style.
     */
    val emailLabel: @Composable () -> Unit = { Text("Email") }

    val passwordLabel: @Composable () -> Unit = { Text("Password") }

    /**
     * Sign in, Create account and Redeem all use SemiBold at 15sp, while Sign out and Check status
     * keep the default style.
     */
    val signInButtonContent: @Composable RowScope.() -> Unit = {
        Text("Sign in", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }

    val createAccountButtonContent: @Composable RowScope.() -> Unit = {
        Text("Create account", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }

    /**
     * The muted color marks this as a secondary action.
     */
    val signOutButtonContent: @Composable RowScope.() -> Unit = { Text("Sign out", color = AppTheme.textMuted) }

    val betaKeyLabel: @Composable () -> Unit = { Text("Beta key") }

    val redeemButtonContent: @Composable RowScope.() -> Unit = {
        Text("Redeem", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }

    val checkStatusButtonContent: @Composable RowScope.() -> Unit = { Text("Check status") }

    /** Body of the card shown once the beta is unlocked. */
    val betaActiveCardBody: @Composable ColumnScope.() -> Unit = {
        Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 10dp circle in the success color acts as the status dot, and the 12dp spacer keeps
            // it off the text.
            Box(Modifier.size(10.dp).clip(CircleShape).background(AppTheme.success))
            Spacer(Modifier.width(12.dp))
            // The title and hint stack in this Column, and the Row's vertical centering lines the
            // dot up against both lines together.
            Column {
                Text("Beta active", color = AppTheme.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("You can close this window and press Play.", color = AppTheme.textDim, fontSize = 13.sp)
            }
        }
    }
}
