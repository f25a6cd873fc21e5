package dev.felix.ellice.launcher.core

/**
 * Transitional adapter: synthesizes an offline [Ean3u9bj9jn8] from the current
 * player name.
 */
class Ejo7pynabujr : Eaybmn8o8jls {
    override fun resolveAccount(settings: Ehc1w46tf3y8): Ean3u9bj9jn8 {
        // The name is sanitized here too, so the username and offline UUID always come from the
        // same string.
        val name = PlayerIdentity.sanitizeName(settings.playerName)
        return Ean3u9bj9jn8(
            name = name,
            uuid = PlayerIdentity.offlineUuid(name),
            // Placeholder access token for offline play.
            accessToken = "0",
            userType = "legacy",
        )
    }
}
