/*
 * Fetches game version metadata over HTTP through Http.get and parses it with Http.gson, keeping
 * no state between calls, so each call downloads again. resolveVanilla finds a version in the
 * manifest and then downloads that version's own JSON. resolveFabric picks a loader version and
 * downloads the matching profile. merge then combines the two into one MergedVersion for
 * launching.
 */
package dev.felix.ellice.launcher.core

object VersionResolver {

    const val MANIFEST_URL =
        "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"

    const val FABRIC_LOADER_URL =
        "https://meta.fabricmc.net/v2/versions/loader"

    fun listVanillaTypes(): List<VersionJson.ManifestEntry> {
        val json = String(Http.get(MANIFEST_URL))
        val manifest = Http.gson
            .fromJson(json, VersionJson.VersionManifest::class.java)
        return manifest.versions
    }

    /**
     * Only an exact id match counts, and an unknown version throws IllegalArgumentException before
     * the second download.
     */
    fun resolveVanilla(mcVersion: String): VersionJson.VanillaVersion {
        val manifestJson = String(Http.get(MANIFEST_URL))
        val manifest = Http.gson
            .fromJson(manifestJson, VersionJson.VersionManifest::class.java)
        val entry = manifest.versions.firstOrNull { it.id == mcVersion }
            ?: throw IllegalArgumentException("Unknown Minecraft version: $mcVersion")
        val versionJson = String(Http.get(entry.url))
        return Http.gson
            .fromJson(versionJson, VersionJson.VanillaVersion::class.java)
    }

    fun resolveFabric(
        mcVersion: String,
        loaderVersion: String? = null,
    ): Pair<VersionJson.FabricProfile, String> {
        // When no loader version is passed, the published loader list is fetched; an empty list
        // ends in IllegalStateException from error.
        val resolvedLoader = loaderVersion ?: run {
            val loaders = Http.gson.fromJson(
                String(Http.get(FABRIC_LOADER_URL)),
                Array<VersionJson.LoaderInfo>::class.java
            ).toList()
            // Prefer the first stable loader, otherwise take the first one listed
            (loaders.firstOrNull { it.stable } ?: loaders.firstOrNull())?.version
                ?: error("Empty Fabric loader list")
        }
        val profileUrl =
            "https://meta.fabricmc.net/v2/versions/loader/$mcVersion/$resolvedLoader/profile/json"
        val profile = Http.gson.fromJson(
            String(Http.get(profileUrl)),
            VersionJson.FabricProfile::class.java
        )
        // The chosen loader version is returned with the profile, so callers learn which loader
        // was picked when they passed null.
        return profile to resolvedLoader
    }

    fun merge(
        vanilla: VersionJson.VanillaVersion,
        fabric: VersionJson.FabricProfile,
    ): VersionJson.MergedVersion {
        return VersionJson.MergedVersion(
            id = vanilla.id,
            type = vanilla.type,
            mainClass = fabric.mainClass.ifBlank { vanilla.mainClass },
            assets = vanilla.assets,
            assetIndex = vanilla.assetIndex,
            downloads = vanilla.downloads,
            libraries = fabric.libraries + vanilla.libraries,
            arguments = VersionJson.ArgumentLists(
                game = vanilla.arguments.game + fabric.arguments.game,
                jvm = vanilla.arguments.jvm + fabric.arguments.jvm,
            ),
        )
    }

    /**
     * For example, "1.20.1" becomes "mc1_20_1".
     */
    fun adapterFor(mcVersion: String): String =
        "mc" + mcVersion.replace('.', '_')

    fun nativesKey(): String {
        // The OS name is matched by substring after lowercasing, with mac checked first; a name
        // matching neither test, or a missing property read as empty, gives natives-linux.
        val os = System.getProperty("os.name", "").lowercase()
        return when {
            os.contains("mac") -> "natives-osx"
            os.contains("win") -> "natives-windows"
            else -> "natives-linux"
        }
    }
}
