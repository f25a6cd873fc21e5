package dev.felix.ellice.launcher.core

import java.util.UUID

/**
 * Equality and toString include the access token, like every field.
 */
data class Ean3u9bj9jn8(
    val name: String,
    val uuid: UUID,
    val accessToken: String,
    val userType: String
)
