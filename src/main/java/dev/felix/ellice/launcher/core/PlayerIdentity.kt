/*
 * Normalizes player names, checks them against a 1 to 16 character pattern, and derives a
 * name-based UUID, with a dash-free form of any UUID.
 */
package dev.felix.ellice.launcher.core

import java.util.UUID

object PlayerIdentity {
    private val VALID_NAME = Regex("[A-Za-z0-9_]{1,16}")

    fun sanitizeName(raw: String?): String {
        val cleaned = raw
            .orEmpty()
            .filter { it.isLetterOrDigit() || it == '_' }
            .take(16)
        // Null, empty or fully filtered input falls back to "Player".
        return cleaned.ifEmpty { "Player" }
    }

    fun isValidName(name: String): Boolean = VALID_NAME.matches(name)

    // Name-based UUID derived from "OfflinePlayer:<name>".
    fun offlineUuid(playerName: String): UUID =
        UUID.nameUUIDFromBytes("OfflinePlayer:$playerName".toByteArray(Charsets.UTF_8))

    /**
     * Yields 32 hex characters.
     */
    fun compactUuid(uuid: UUID): String = uuid.toString().replace("-", "")
}
