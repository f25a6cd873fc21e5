package dev.felix.ellice.launcher.core

/**
 * [Eaybmn8o8jls] that takes the session token from [Ep1xx4m3f7t] and
 * resolves the account through the offline resolver [Ejo7pynabujr].
 */
class E4aqjzr07hna(
    /** Token source; defaults to [Ep1xx4m3f7t.validAccessToken]. */
    private val token: () -> String? = { Ep1xx4m3f7t.validAccessToken() },
) : Eaybmn8o8jls {

    private val offline = Ejo7pynabujr()

    // Account resolution ignores the session token and always goes through the offline resolver.
    override fun resolveAccount(settings: Ehc1w46tf3y8): Ean3u9bj9jn8 =
        offline.resolveAccount(settings)

    // A failing token source yields no token rather than an error.
    override fun sessionToken(): String? = try {
        // The token is read on every call, not cached.
        token()
    } catch (e: Exception) {
        null
    }
}
