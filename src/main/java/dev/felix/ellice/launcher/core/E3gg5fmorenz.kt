package dev.felix.ellice.launcher.core

import com.google.gson.annotations.SerializedName

/**
 * Re-verify the user's gate against the server (the `my_entitlement` RPC), and
 * redeem beta keys.
 */
object E3gg5fmorenz {

    data class Entitlement(val beta: Boolean = false, val free: Boolean = false) {
        /**
         * This is computed from the two flags, so a free release alone is enough.
         */
        val allowed: Boolean get() = beta || free
    }

    private data class RpcResult(val beta: Boolean = false, val free: Boolean = false, val allowed: Boolean = false)

    /** True if the server reports a free release; false when unconfigured or on any error. */
    fun isFreeRelease(anonKey: String = Egg48tbg7upo.anonKey()): Boolean {
        if (!Egg48tbg7upo.isConfigured()) return false
        return try {
            val raw = Http.postJson(
                Egg48tbg7upo.restUrl("rpc/my_entitlement"), "{}",
                mapOf("apikey" to anonKey, "Authorization" to "Bearer $anonKey"),
            )
            Http.gson.fromJson(String(raw), RpcResult::class.java).free
        } catch (e: Exception) { false }
    }

    /**
     * Unlike isFreeRelease, network and parse errors propagate to the caller.
     */
    fun check(accessToken: String): Entitlement {
        val raw = Http.postJson(
            Egg48tbg7upo.restUrl("rpc/my_entitlement"), "{}", SupabaseAuth.userHeaders(accessToken)
        )
        val r = Http.gson.fromJson(String(raw), RpcResult::class.java)
        return Entitlement(beta = r.beta, free = r.free)
    }

    /** Redeem a beta key. Returns the refreshed entitlement. */
    fun redeem(accessToken: String, code: String): Entitlement {
        val clean = code.trim()
        // Trimming happens before the length check, so a key padded with spaces must still have at
        // least 6 real characters, and a bad key is rejected before any network call.
        require(clean.length >= 6) { "Please enter a valid beta key." }
        val body = Http.gson.toJson(mapOf("p_code" to clean))
        try {
            Http.postJson(
                Egg48tbg7upo.restUrl("rpc/redeem_beta_key"), body, SupabaseAuth.userHeaders(accessToken)
            )
        } catch (e: Exception) {
            // The original exception stays as the cause while the message shown to the user is the
            // friendly text.
            throw IllegalStateException(friendlyRedeemError(e.message.orEmpty()), e)
        }
        // The entitlement is read again from the server rather than assumed from a successful
        // redeem.
        return check(accessToken)
    }

    /**
     * The first match wins, so the specific phrases are tested before the bare "401" (which is
     * case-sensitive). Unknown errors keep at most 160 characters of the raw text.
     */
    internal fun friendlyRedeemError(raw: String): String = when {
        raw.contains("already used", true) -> "This key was already redeemed."
        raw.contains("invalid key", true) -> "Invalid key — please check."
        raw.contains("not authenticated", true) -> "Please sign in first."
        raw.contains("401") -> "Session expired — please sign in again."
        else -> "Redeem failed (${raw.take(160)})."
    }

    /**
     * Fetch the latest **signed** manifest for an adapter (`get-release` endpoint).
     * Signed-in callers send their user headers, anonymous callers the anon key;
     * a non-blank [hwid] is sent as `X-HWID`. Throws on network/parse error.
     */
    fun fetchSignedRelease(adapter: String, accessToken: String?, hwid: String? = null): SignedRelease {
        val headers = buildMap<String, String> {
            putAll(if (accessToken.isNullOrBlank()) mapOf("apikey" to Egg48tbg7upo.anonKey())
                   else SupabaseAuth.userHeaders(accessToken))
            // A blank hwid is omitted rather than sent as an empty header.
            if (!hwid.isNullOrBlank()) put("X-HWID", hwid)
        }
        val raw = Http.get(
            Egg48tbg7upo.functionsUrl("get-release") + "?adapter=$adapter", headers
        )
        return Http.gson.fromJson(String(raw), SignedRelease::class.java)
    }

    data class SignedRelease(
        val version: String = "",
        val url: String = "",
        val sha1: String? = null,
        val sha256: String? = null,
        val size: Long = -1,
        @SerializedName("watermark_nonce") val watermarkNonce: String? = null,
    )
}
