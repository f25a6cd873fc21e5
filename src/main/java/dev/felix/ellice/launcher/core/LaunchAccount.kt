/*
 * Holds the name, UUID, access token and user type for one launch.
 */
package dev.felix.ellice.launcher.core

import java.util.UUID

data class LaunchAccount(
    val name: String,
    val uuid: UUID,
    val accessToken: String,
    val userType: String
)
