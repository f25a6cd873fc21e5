package dev.felix.ellice.launcher.core

import com.google.gson.annotations.SerializedName

/** Comparaison de versions + recherche d'une MAJ via l'api GitHub. */
object UpdateChecker {

    data class UpdateInfo(
        val version: String,
        val notes: String,
        val assetName: String,
        val downloadUrl: String
    )

    /**
     * Every field has a default, so Gson can build it and fields absent from the JSON keep these
     * values.
     */
    data class GithubRelease(
        @SerializedName("tag_name") val tag: String = "",
        val name: String = "",
        val body: String = "",
        val assets: List<ReleaseAsset> = emptyList()
    )

    data class ReleaseAsset(
        val name: String = "",
        @SerializedName("browser_download_url") val downloadUrl: String = "",
        val size: Long = -1
    )

    /** "v1.2.3" -> "1.2.3". */
    fun normalizeVersion(v: String): String = v.trim().removePrefix("v")

    /** true si `latest` est strictement plus recent que `current`. */
    fun isNewer(latest: String, current: String): Boolean =
        ModInstaller.compareVersions(normalizeVersion(latest), normalizeVersion(current)) > 0

    /**
     * Interroge la derniere release GitHub. Retourne [UpdateInfo] si une version
     * plus recente existe ET qu'un asset compatible a ete trouve, sinon null.
     * Leve une exception en cas d'echec reseau (a gerer par l'appelant).
     */
    fun checkGithub(owner: String, repo: String, currentVersion: String): UpdateInfo? {
        val url = "https://api.github.com/repos/$owner/$repo/releases/latest"
        val release = Http.gson.fromJson(
            String(Http.get(url)), GithubRelease::class.java
        )
        // The tag wins. The release name is used only when the tag is blank.
        val latest = normalizeVersion(release.tag.ifBlank { release.name })
        // Also returns null when neither field yields a version.
        if (latest.isBlank() || !isNewer(latest, currentVersion)) return null
        val asset = pickAsset(release.assets) ?: return null
        return UpdateInfo(latest, release.body, asset.name, asset.downloadUrl)
    }

    /** Choisit l'asset compatible OS/arch, sinon le premier avec une extension compatible. */
    fun pickAsset(assets: List<ReleaseAsset>): ReleaseAsset? {
        val os = System.getProperty("os.name", "").lowercase()
        val arch = System.getProperty("os.arch", "").lowercase()
        // Any architecture other than aarch64/arm64 is treated as x64.
        val archToken = if (arch.contains("aarch64") || arch.contains("arm64")) "arm64" else "x64"
        val ext = when {
            os.contains("mac") -> listOf(".dmg", ".pkg")
            os.contains("win") -> listOf(".exe", ".msi")
            else -> listOf(".deb", ".rpm", ".appimage")
        }
        // The first pass needs both an allowed extension and an arch token. The fallback accepts
        // any allowed extension, whatever its architecture.
        return assets.firstOrNull { a ->
            val n = a.name.lowercase()
            // Names are lowercased, so ".AppImage" or "X86_64" also match.
            ext.any { n.endsWith(it) } && (n.contains(archToken) ||
                    (archToken == "x64" && (n.contains("x86_64") || n.contains("amd64"))) ||
                    (archToken == "arm64" && (n.contains("aarch64") || n.contains("arm64"))))
        } ?: assets.firstOrNull { a -> ext.any { a.name.lowercase().endsWith(it) } }
    }
}
