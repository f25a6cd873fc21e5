package dev.felix.ellice.launcher.ui

import dev.felix.ellice.launcher.core.E3gg5fmorenz

/**
 * Account status for the launcher.
 */
data class AuthState(
    val email: String = "",
    val entitlement: E3gg5fmorenz.Entitlement? = null,
    /** Free release: play needs no licence. */
    val freeRelease: Boolean = false,
) {
    /**
     * An email of only whitespace counts as logged out.
     */
    val loggedIn: Boolean get() = email.isNotBlank()
    /** Play is allowed on a free release, or with a granting licence. */
    val canPlay: Boolean
        get() = freeRelease || (entitlement?.allowed == true)

    /**
     * Labels the output AuthState, not the class name, and prints the email in full.
     */
    override fun toString(): String =
        "AuthState(email=" + email + ", entitlement=" + entitlement + ", freeRelease=" + freeRelease + ")"
}
