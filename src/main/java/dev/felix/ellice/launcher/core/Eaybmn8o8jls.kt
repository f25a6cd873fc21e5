package dev.felix.ellice.launcher.core

/**
 * A lambda implements resolveAccount only; sessionToken then stays null.
 */
fun interface Eaybmn8o8jls {
    /** Returns the account to launch with for the given request. */
    fun resolveAccount(request: Ehc1w46tf3y8): Ean3u9bj9jn8

    /** Returns a session token, or null when there is none. */
    fun sessionToken(): String? = null
}
