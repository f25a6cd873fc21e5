package dev.felix.ellice.launcher.core

import com.google.gson.GsonBuilder
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/**
 * Persists the Supabase GoTrue session to supabase-session.json under
 * [LauncherSettings.userDataDir] (chmod 600 where supported) so the login
 * survives restarts.
 *
 * [validAccessToken] is the main entry point: check expiry, refresh if needed,
 * return the current access token (or null).
 */
object SessionStore {
    private val gson = GsonBuilder().create()

    fun file() = LauncherSettings.userDataDir().resolve("supabase-session.json")

    fun load(): AuthSession? {
        val f = file()
        if (!Files.isRegularFile(f)) return null
        return try {
            // A session with a blank access token is treated as no session.
            gson.fromJson(Files.readString(f), AuthSession::class.java)
                ?.takeIf { it.accessToken.isNotBlank() }
        } catch (_: Exception) { null }
    }

    fun save(session: AuthSession) {
        val f = file()
        Files.createDirectories(f.parent)
        Files.writeString(f, gson.toJson(session))
        // This is best-effort. If permissions cannot be set, the already written file is kept.
        try { Files.setPosixFilePermissions(f, PosixFilePermissions.fromString("rw-------")) }
        catch (_: Exception) { /* best-effort on non-POSIX filesystems */ }
    }

    fun clear() {
        try { Files.deleteIfExists(file()) } catch (_: Exception) {}
    }

    /**
     * Build an AuthSession from a fresh login/refresh response, stored
     * under [email].
     */
    fun fromAuthResponse(resp: SupabaseAuth.AuthResponse, email: String): AuthSession {
        val leeway = 60L // proactively refresh 60s before expiry
        // For example, expiresIn 3600 gives now plus 3540 s. Anything at or below 60 gives now, so
        // the next check refreshes.
        val expiresAt = System.currentTimeMillis() + (resp.expiresIn.coerceAtLeast(leeway) - leeway) * 1000
        return AuthSession(
            accessToken = resp.accessToken,
            refreshToken = resp.refreshToken,
            expiresAtMs = expiresAt,
            email = email,
        )
    }

    /**
     * Return the current valid access token, refreshing if needed. Returns
     * null if there's no session, the refresh is rejected, or the refresh
     * or saving throws — the caller should treat null as "not logged in".
     */
    fun validAccessToken(): String? {
        val cur = load() ?: return null
        if (cur.isUsable()) return cur.accessToken
        // Token expired or about to — try refresh.
        if (cur.refreshToken.isBlank()) return null
        return try {
            val fresh = SupabaseAuth.refresh(cur.refreshToken)
            // A blank token means the refresh token was rejected. The stored session is then
            // useless.
            if (fresh.accessToken.isBlank()) {
                // Server said no — clear the stale session.
                clear()
                null
            } else {
                // The refresh response replaces both tokens, while the email is carried over from
                // the old session.
                save(fromAuthResponse(fresh, cur.email))
                fresh.accessToken
            }
        } catch (_: Exception) {
            // Network or save errors leave the stored session in place, so a later call can retry
            // the refresh.
            null
        }
    }
}
