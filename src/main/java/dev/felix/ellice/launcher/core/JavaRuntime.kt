/*
 * Immutable record pairing a Java runtime's path with its version text and major number.
 */
package dev.felix.ellice.launcher.core

data class JavaRuntime(
    val path: String,
    val version: String,
    val major: Int,
)
