/*
 * Splits colon-separated coordinates into a jar path, throwing when there are fewer than three
 * parts and ignoring any part after the fourth, which is used as the classifier.
 */
package dev.felix.ellice.launcher.core

/** Maven coordinates helper ("group:artifact:version") -> repo path/URL. */
object MavenCoordinates {
    fun toPath(coordinates: String): String {
        val parts = coordinates.split(":")
        require(parts.size >= 3) { "Bad maven coordinates: $coordinates" }
        val group = parts[0].replace('.', '/')
        val artifact = parts[1]
        val version = parts[2]
        val classifier = if (parts.size > 3) "-${parts[3]}" else ""
        // For example, a.b:c:1.0:sources gives a/b/c/1.0/c-1.0-sources.jar.
        return "$group/$artifact/$version/$artifact-$version$classifier.jar"
    }

    fun fabricMavenUrl(coordinates: String): String = "https://maven.fabricmc.net/${toPath(coordinates)}"
}
