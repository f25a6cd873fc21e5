package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.felix.ellice.launcher.core.E2teqkywrx9a
import dev.felix.ellice.launcher.core.Ecn044i6oc7
import dev.felix.ellice.launcher.core.Ehc1w46tf3y8
import dev.felix.ellice.launcher.theme.E9yysvhxaowm

// Each card's content is built by its *Lambda0 helper, called with the card's ColumnScope.
@Composable
private fun AccountChip(
    email: String,
    onLogout: () -> Unit,
) {
    // This chip sets its own 14.dp corner radius instead of the shared CardShape the other cards
    // use, so changing CardShape leaves it unchanged.
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = E9yysvhxaowm.surfaceSolid),
    ) { AccountChipLambda0(email, onLogout, this) }
}

/** Update-available banner. */
@Composable
private fun UpdateBanner(
    info: E2teqkywrx9a.UpdateInfo,
    onDismiss: () -> Unit,
) {
    Card(
        shape = CardShape,
        colors = CardDefaults.cardColors(containerColor = E9yysvhxaowm.surfaceSolid),
    ) { UpdateBannerLambda0(info, onDismiss, this) }
}

/**
 * Its only input is the onOpenAuth callback; everything it shows comes from LockedCardLambda0.
 */
@Composable
private fun LockedCard(onOpenAuth: () -> Unit) {
    Card(
        shape = CardShape,
        colors = CardDefaults.cardColors(containerColor = E9yysvhxaowm.surfaceSolid),
    ) { LockedCardLambda0(onOpenAuth, this) }
}

/**
 * Stateless: every value comes in as a parameter and every edit leaves through a callback, so the
 * caller owns settings, progress and status.
 */
@Composable
private fun PlayCard(
    settings: Ehc1w46tf3y8,
    busy: Boolean,
    enabled: Boolean,
    progress: Ecn044i6oc7,
    status: String,
    onVersionChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onPlay: () -> Unit,
    onCancel: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Card(
        shape = CardShape,
        colors = CardDefaults.cardColors(
            containerColor = E9yysvhxaowm.surfaceSolid,
        ),
    ) {
        // Named arguments, so this pass-through does not rely on the helper's parameter order.
        PlayCardLambda0(
            busy = busy,
            progress = progress,
            status = status,
            settings = settings,
            onVersionChange = onVersionChange,
            onNameChange = onNameChange,
            onCancel = onCancel,
            onPlay = onPlay,
            enabled = enabled,
            onOpenSettings = onOpenSettings,
            scope = this,
        )
    }
}
