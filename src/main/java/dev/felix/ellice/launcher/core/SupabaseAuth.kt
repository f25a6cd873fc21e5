/*
 * Wraps Supabase email and password auth, building each request body with Http.gson, sending it
 * through Http and parsing the JSON reply into these data classes. Calls made before sign-in send
 * the anon key from Egg48tbg7upo as the bearer, while signed-in calls send the user's access
 * token. No tokens are stored here, so callers must keep them and pass them to refresh, getUser
 * and signOut.
 */
package dev.felix.ellice.launcher.core

import com.google.gson.annotations.SerializedName

/**
 * Minimal email + password auth over the REST API.
 */
object SupabaseAuth {
    /**
     * Every field has a default, so a reply missing some keys still parses, leaving empty strings,
     * zero or null.
     */
    data class AuthResponse(
        @SerializedName("access_token") val accessToken: String = "",
        @SerializedName("refresh_token") val refreshToken: String = "",
        @SerializedName("expires_in") val expiresIn: Long = 0,
        val user: User? = null,
    )
    data class User(val id: String = "", val email: String? = null)
    data class Session(
        @SerializedName("access_token") val accessToken: String = "",
        @SerializedName("refresh_token") val refreshToken: String = "",
        @SerializedName("expires_in") val expiresIn: Long = 0,
        @SerializedName("token_type") val tokenType: String = "bearer",
    )

    fun baseHeaders(anonKey: String = Egg48tbg7upo.anonKey()) = mapOf(
        "apikey" to anonKey,
        "Authorization" to "Bearer $anonKey",
    )

    fun signUp(email: String, password: String): AuthResponse {
        /**
         * Only the email is trimmed; the password is sent exactly as typed.
         */
        val body = Http.gson.toJson(mapOf("email" to email.trim(), "password" to password))
        val raw = Http.postJson(Egg48tbg7upo.authUrl("signup"), body, baseHeaders())
        return Http.gson.fromJson(String(raw), AuthResponse::class.java)
    }

    fun signIn(email: String, password: String): AuthResponse {
        val body = Http.gson.toJson(mapOf("email" to email.trim(), "password" to password))
        val raw = Http.postJson(Egg48tbg7upo.authUrl("token?grant_type=password"), body, baseHeaders())
        return Http.gson.fromJson(String(raw), AuthResponse::class.java)
    }

    fun refresh(refreshToken: String): AuthResponse {
        val body = Http.gson.toJson(mapOf("refresh_token" to refreshToken))
        val raw = Http.postJson(Egg48tbg7upo.authUrl("token?grant_type=refresh_token"), body, baseHeaders())
        return Http.gson.fromJson(String(raw), AuthResponse::class.java)
    }

    fun getUser(accessToken: String): User {
        val raw = Http.get(Egg48tbg7upo.authUrl("user"), userHeaders(accessToken))
        return Http.gson.fromJson(String(raw), User::class.java)
    }

    fun signOut(accessToken: String) {
        // Any exception, including a network error, is ignored, so sign-out never throws to the
        // caller.
        try { Http.postJson(Egg48tbg7upo.authUrl("logout"), "{}", userHeaders(accessToken)) } catch (_: Exception) {}
    }

    /**
     * The anon key stays in apikey while the bearer carries the user's token; for a token abc the
     * header is Authorization: Bearer abc.
     */
    fun userHeaders(accessToken: String, anonKey: String = Egg48tbg7upo.anonKey()) = mapOf(
        "apikey" to anonKey,
        "Authorization" to "Bearer $accessToken",
    )
}
