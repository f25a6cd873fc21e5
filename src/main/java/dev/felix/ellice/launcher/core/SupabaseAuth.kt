package dev.felix.ellice.launcher.core

import com.google.gson.annotations.SerializedName

/**
 * Minimal email + password auth over the REST API.
 */
object SupabaseAuth {
    /**
     * Every field has a default, so Gson can use the no-arg constructor, and fields missing from
     * the reply stay empty rather than null.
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

    /**
     * Before sign-in there is no user token, so the anon key goes both as apikey and as the bearer
     * credential.
     */
    fun baseHeaders(anonKey: String = Secrets.anonKey()) = mapOf(
        "apikey" to anonKey,
        "Authorization" to "Bearer $anonKey",
    )

    fun signUp(email: String, password: String): AuthResponse {
        /**
         * The email is trimmed but the password is sent exactly as typed.
         */
        val body = Json.gson.toJson(mapOf("email" to email.trim(), "password" to password))
        val raw = Json.postJson(Secrets.authUrl("signup"), body, baseHeaders())
        return Json.gson.fromJson(String(raw), AuthResponse::class.java)
    }

    fun signIn(email: String, password: String): AuthResponse {
        val body = Json.gson.toJson(mapOf("email" to email.trim(), "password" to password))
        val raw = Json.postJson(Secrets.authUrl("token?grant_type=password"), body, baseHeaders())
        return Json.gson.fromJson(String(raw), AuthResponse::class.java)
    }

    fun refresh(refreshToken: String): AuthResponse {
        val body = Json.gson.toJson(mapOf("refresh_token" to refreshToken))
        val raw = Json.postJson(Secrets.authUrl("token?grant_type=refresh_token"), body, baseHeaders())
        return Json.gson.fromJson(String(raw), AuthResponse::class.java)
    }

    fun getUser(accessToken: String): User {
        val raw = Json.get(Secrets.authUrl("user"), userHeaders(accessToken))
        return Json.gson.fromJson(String(raw), User::class.java)
    }

    fun signOut(accessToken: String) {
        // Any exception is discarded here, so signing out never throws, even when the request
        // fails.
        try { Json.postJson(Secrets.authUrl("logout"), "{}", userHeaders(accessToken)) } catch (_: Exception) {}
    }

    /**
     * apikey stays the anon key; only Authorization carries the user's access token.
     */
    fun userHeaders(accessToken: String, anonKey: String = Secrets.anonKey()) = mapOf(
        "apikey" to anonKey,
        "Authorization" to "Bearer $accessToken",
    )
}
