package dev.felix.ellice.launcher.core

/**
 * [AuthProvider] that takes the session token from [SessionStore] and
 * resolves the account through the offline resolver [OfflineAuthProvider].
 */
class OnlineAuthProvider(
    /** Token source; defaults to [SessionStore.validAccessToken]. */
    private val token: () -> String? = { SessionStore.validAccessToken() },
) : AuthProvider {

    private val offline = OfflineAuthProvider()

    // Account resolution ignores the session token and always goes through the offline resolver.
    override fun resolveAccount(settings: LauncherSettings): LaunchAccount =
        offline.resolveAccount(settings)

    // A failing token source yields no token rather than an error.
    override fun sessionToken(): String? = try {
        // The token is read on every call, not cached.
        token()
    } catch (e: Exception) {
        null
    }
}
