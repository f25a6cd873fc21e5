package dev.felix.ellice.launcher.core

/**
 * A lambda implements resolveAccount only; sessionToken then stays null.
 */
fun interface AccountResolver {
    /** Returns the account to launch with for the given request. */
    fun resolveAccount(request: LaunchRequest): LaunchAccount

    /** Returns a session token, or null when there is none. */
    fun sessionToken(): String? = null
}
