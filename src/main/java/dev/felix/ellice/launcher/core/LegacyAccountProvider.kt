package dev.felix.ellice.launcher.core

/**
 * Transitional adapter: synthesizes an offline [Account] from the current
 * player name.
 */
class LegacyAccountProvider : AccountProvider {
    override fun resolveAccount(settings: LauncherSettings): Account {
        // The name is sanitized here too, so the username and offline UUID always come from the
        // same string.
        val name = PlayerIdentity.sanitizeName(settings.playerName)
        return Account(
            username = name,
            uuid = PlayerIdentity.offlineUuid(name),
            // Placeholder access token for offline play.
            accessToken = "0",
            userType = "legacy",
        )
    }
}
