/*
 * Decides whether a list of allow/disallow rules applies on the running machine by matching each
 * rule's OS name and architecture against system properties.
 */
package dev.felix.ellice.launcher.core

object RuleEvaluator {
    data class Rule(
        val action: String = "allow",
        val os: OsCondition? = null,
        val features: Map<String, Boolean>? = null
    )

    data class OsCondition(
        val name: String? = null,
        val arch: String? = null
    )

    private fun currentOsMatches(name: String): Boolean {
        val os = System.getProperty("os.name", "").lowercase()
        return when (name) {
            "linux" -> os.contains("linux") || os.contains("nux")
            "osx" -> os.contains("mac")
            "windows" -> os.contains("win")
            else -> false
        }
    }

    private fun currentArch(): String {
        val arch = System.getProperty("os.arch", "").lowercase()
        return when {
            // Any architecture other than aarch64/arm64 is reported as "x86", so a rule that names
            // any other arch never matches.
            arch.contains("aarch64") || arch.contains("arm64") -> "arm64"
            else -> "x86"
        }
    }

    /**
     * Null or empty lists allow. Otherwise the last matching rule wins, and no match gives false;
     * for example, [allow, disallow os=osx] gives false on macOS.
     */
    fun allows(rules: List<Rule>?): Boolean {
        if (rules.isNullOrEmpty()) return true
        var allowed = false
        for (rule in rules) {
            val os = rule.os
            val osMatch = (os?.name == null || currentOsMatches(os.name))
                && (os?.arch == null || os.arch == currentArch())
            // No optional features are enabled, so a rule only matches when every feature it lists is false.
            val featureMatch = rule.features?.values?.all { !it } ?: true
            if (osMatch && featureMatch) {
                allowed = rule.action == "allow"
            }
        }
        return allowed
    }
}
