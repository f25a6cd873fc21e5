package dev.felix.ellice.launcher.core

/**
 * A lambda implements resolveAccount only; sessionToken then stays null.
 */
fun interface AuthProvider {
    /** Returns the account to launch with for the given request. */
    fun resolveAccount(request: LauncherSettings): LaunchAccount

    /** Returns a session token, or null when there is none. */
    fun sessionToken(): String? = null
}
