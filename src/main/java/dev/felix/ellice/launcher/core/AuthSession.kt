package dev.felix.ellice.launcher.core

/**
 * Defaults give an empty session, which isUsable always rejects for lack of a token.
 */
data class AuthSession(
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresAtMs: Long = 0,
    val email: String = ""
) {
    // Usable only with a token and more than a minute left before expiry.
    fun isUsable(nowMs: Long = System.currentTimeMillis()): Boolean =
        accessToken.isNotBlank() && expiresAtMs - nowMs > 60_000
}
