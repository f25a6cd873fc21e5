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
import dev.felix.ellice.launcher.theme.E9yysvhxaowm

/** Composable pieces of the sign-in window: field labels, button contents and card bodies. */
object E3xqwexx0w83 {
    /** Body of the card shown when no Supabase project is configured. */
    val lambda152200794: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Sign-in not configured", color = E9yysvhxaowm.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "No Supabase project is set (ELLICE_SUPABASE_URL and ELLICE_SUPABASE_ANON_KEY). Play needs no account.",
                color = E9yysvhxaowm.textDim,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }

    val lambda1838555890: @Composable () -> Unit = { Text("Email") }

    val lambda48188457: @Composable () -> Unit = { Text("Password") }

    val lambda205437240: @Composable RowScope.() -> Unit = {
        Text("Sign in", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }

    val lambda1702700982: @Composable RowScope.() -> Unit = {
        Text("Create account", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }

    val lambda566044270: @Composable RowScope.() -> Unit = { Text("Sign out", color = E9yysvhxaowm.textMuted) }

    val lambda84072321: @Composable () -> Unit = { Text("Beta key") }

    val lambda1051664235: @Composable RowScope.() -> Unit = {
        Text("Redeem", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }

    val lambda16594754: @Composable RowScope.() -> Unit = { Text("Check status") }

    /** Body of the card shown once the beta is unlocked. */
    val lambda691439347: @Composable ColumnScope.() -> Unit = {
        Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(E9yysvhxaowm.success))
            Spacer(Modifier.width(12.dp))
            Column {
                Text("Beta active", color = E9yysvhxaowm.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("You can close this window and press Play.", color = E9yysvhxaowm.textDim, fontSize = 13.sp)
            }
        }
    }
}
