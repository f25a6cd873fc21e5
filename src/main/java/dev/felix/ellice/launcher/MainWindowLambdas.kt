/*
 * Composes the launcher's windows. The main window always shows PlayScreen.App and exits the
 * application when closed. A sign-in window appears only while Egg48tbg7upo.isConfigured() is
 * true, authState cannot play, and the window has not been dismissed. Both windows share one
 * remembered authState: either screen's callback replaces it and closes the sign-in window once
 * play is allowed, and the main screen's other callback reopens it.
 */
package dev.felix.ellice.launcher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import dev.felix.ellice.launcher.core.Egg48tbg7upo
import dev.felix.ellice.launcher.ui.AuthScreen
import dev.felix.ellice.launcher.ui.AuthState
import dev.felix.ellice.launcher.ui.PlayScreen

// Application content: the main launcher window plus a separate sign-in window
// while access is gated and the current auth state does not allow playing.
private object MainWindowLambdas {
    /**
     * authWindowOpen starts true, so a locked first composition opens the sign-in window at once.
     */
    val windows: @Composable ApplicationScope.() -> Unit = {
        var authState by remember { mutableStateOf(AuthState()) }
        var authWindowOpen by remember { mutableStateOf(true) }

        val gate = Egg48tbg7upo.isConfigured()
        val locked = gate && !authState.canPlay

        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(size = DpSize(1180.dp, 780.dp)),
            title = "ellice"
        ) {
            PlayScreen.App(
                PlayScreen.defaultAuthProvider(),
                authState,
                {
                    authState = it
                    // Clearing the flag here means that if canPlay later turns false again, the
                    // sign-in window stays closed until the reopen callback runs.
                    if (it.canPlay) {
                        authWindowOpen = false
                    }
                },
                { authWindowOpen = true }
            )
        }

        if (locked && authWindowOpen) {
            // Remembered inside the condition, so a reopened sign-in window starts centered at 470
            // by 720 again.
            val authWindowState = rememberWindowState(
                position = WindowPosition(Alignment.Center),
                size = DpSize(470.dp, 720.dp)
            )
            // Closing only clears the flag, and the main window stays open while still locked.
            Window(
                onCloseRequest = { authWindowOpen = false },
                state = authWindowState,
                title = "ellice – Sign in"
            ) {
                AuthScreen.AuthWindowContent(
                    authState,
                    {
                        authState = it
                        if (it.canPlay) {
                            authWindowOpen = false
                        }
                    }
                )
            }
        }
    }
}

/** The application content started by [runLauncher]. */
@Composable
fun ApplicationScope.LauncherApp() = MainWindowLambdas.windows(this)
