package dev.felix.ellice.launcher.core

/**
 * Transitional adapter: synthesizes an offline [LaunchAccount] from the current
 * player name.
 */
class OfflineAuthProvider : AuthProvider {
    override fun resolveAccount(settings: LauncherSettings): LaunchAccount {
        // The name is sanitized here too, so the username and offline UUID always come from the
        // same string.
        val name = PlayerIdentity.sanitizeName(settings.playerName)
        return LaunchAccount(
            name = name,
            uuid = PlayerIdentity.offlineUuid(name),
            // Placeholder access token for offline play.
            accessToken = "0",
            userType = "legacy",
        )
    }
}
