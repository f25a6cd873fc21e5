/*
 * Stand-in for the Supabase project behind sign-in (a sign-in service, not rebuilt): the auth
 * endpoints the launcher calls (sign-up, password sign-in, refresh, user, logout) with users and
 * tokens it really keeps in memory, and the entitlement RPCs and get-release function, which are a
 * licence check and never grant: my_entitlement answers beta and free false, redeem_beta_key always
 * refuses, get-release answers 401 without a user token and 403 with one.
 */
package dev.felix.ellice.stubs

import com.google.gson.Gson
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SupabaseStandIn(val anonKey: String = "stand-in-anon-key", var tokenTtlSeconds: Long = 3600) {
    private val gson = Gson()
    private val random = SecureRandom()

    private class User(val id: String, val email: String, val salt: String, val passwordHash: String)
    private class AccessToken(val userId: String, val expiresAtMs: Long)

    private val users = ConcurrentHashMap<String, User>()
    private val accessTokens = ConcurrentHashMap<String, AccessToken>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    /** The answer to a request under /auth/v1, /rest/v1 or /functions/v1, or null for other paths. */
    fun answer(method: String, path: String, query: String?, headers: Map<String, String>, body: String): Pair<Int, String>? {
        if (!path.startsWith("/auth/v1/") && !path.startsWith("/rest/v1/") && !path.startsWith("/functions/v1/")) return null
        if (headers["apikey"] != anonKey) return 401 to error("Invalid API key")
        val bearer = headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val user = bearer?.let { userFor(it) }
        val json: Map<*, *> = if (body.isBlank()) emptyMap<String, Any>() else gson.fromJson(body, Map::class.java)
        return when ("$method $path") {
            "POST /auth/v1/signup" -> signUp(json["email"]?.toString().orEmpty().trim().lowercase(), json["password"]?.toString().orEmpty())
            "POST /auth/v1/token" -> when (query) {
                "grant_type=password" -> signIn(json["email"]?.toString().orEmpty().trim().lowercase(), json["password"]?.toString().orEmpty())
                // A refused refresh answers with no tokens, which the launcher reads as "server said no".
                "grant_type=refresh_token" -> refreshTokens.remove(json["refresh_token"]?.toString().orEmpty())
                    ?.let { userId -> 200 to session(users.values.first { it.id == userId }) }
                    ?: (200 to gson.toJson(mapOf("error" to "invalid_grant", "error_description" to "Invalid Refresh Token")))
                else -> 400 to error("unsupported grant_type")
            }
            "GET /auth/v1/user" -> user?.let { 200 to gson.toJson(mapOf("id" to it.id, "email" to it.email)) } ?: (401 to error("invalid JWT"))
            "POST /auth/v1/logout" -> {
                if (user == null) return 401 to error("invalid JWT")
                // Logging out here invalidates the access token at once; Supabase access tokens
                // are JWTs that stay valid until they expire.
                accessTokens.remove(bearer)
                refreshTokens.values.removeIf { it == user.id }
                204 to ""
            }
            "POST /rest/v1/rpc/my_entitlement" -> 200 to gson.toJson(mapOf("beta" to false, "free" to false, "allowed" to false))
            "POST /rest/v1/rpc/redeem_beta_key" ->
                if (user == null) 401 to gson.toJson(mapOf("message" to "not authenticated")) else 400 to gson.toJson(mapOf("message" to "invalid key"))
            "GET /functions/v1/get-release" ->
                if (user == null) 401 to error("login required") else 403 to error("no beta access")
            else -> 404 to error("not found")
        }
    }

    private fun signUp(email: String, password: String): Pair<Int, String> {
        if (!email.contains('@')) return 400 to error("Unable to validate email address: invalid format")
        if (password.length < 6) return 422 to error("Password should be at least 6 characters.")
        val salt = token()
        val user = User(UUID.randomUUID().toString(), email, salt, hash(salt, password))
        if (users.putIfAbsent(email, user) != null) return 422 to error("User already registered")
        return 200 to session(user)
    }

    private fun signIn(email: String, password: String): Pair<Int, String> {
        val user = users[email]
        if (user == null || user.passwordHash != hash(user.salt, password)) return 400 to error("Invalid login credentials")
        return 200 to session(user)
    }

    private fun session(user: User): String {
        val access = token()
        val refresh = token()
        accessTokens[access] = AccessToken(user.id, System.currentTimeMillis() + tokenTtlSeconds * 1000)
        refreshTokens[refresh] = user.id
        return gson.toJson(mapOf(
            "access_token" to access, "refresh_token" to refresh, "expires_in" to tokenTtlSeconds, "token_type" to "bearer",
            "user" to mapOf("id" to user.id, "email" to user.email),
        ))
    }

    private fun userFor(token: String): User? {
        val access = accessTokens[token] ?: return null
        if (access.expiresAtMs <= System.currentTimeMillis()) return null
        return users.values.firstOrNull { it.id == access.userId }
    }

    /**
     * Tokens are random base64url strings, not the signed JWTs Supabase issues, so no user id or
     * expiry can be read from them.
     */
    private fun token(): String = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun hash(salt: String, password: String): String =
        LaunchStandIn.hex("SHA-256", "$salt:$password".toByteArray())

    private fun error(message: String) = gson.toJson(mapOf("error" to message, "msg" to message))
}
