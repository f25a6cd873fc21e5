package dev.felix.ellice.launcher.core

object E7na0cw6m3et {

    const val MANIFEST_URL =
        "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"

    const val FABRIC_LOADER_URL =
        "https://meta.fabricmc.net/v2/versions/loader"

    fun listVanillaTypes(): List<Ed31hft635hk.ManifestEntry> {
        val json = String(Eedrcr9sqd9c.get(MANIFEST_URL))
        val manifest = Eedrcr9sqd9c.gson
            .fromJson(json, Ed31hft635hk.VersionManifest::class.java)
        return manifest.versions
    }

    fun resolveVanilla(mcVersion: String): Ed31hft635hk.VanillaVersion {
        val manifestJson = String(Eedrcr9sqd9c.get(MANIFEST_URL))
        val manifest = Eedrcr9sqd9c.gson
            .fromJson(manifestJson, Ed31hft635hk.VersionManifest::class.java)
        // An id missing from the manifest throws IllegalArgumentException.
        val entry = manifest.versions.firstOrNull { it.id == mcVersion }
            ?: throw IllegalArgumentException("Unknown Minecraft version: $mcVersion")
        val versionJson = String(Eedrcr9sqd9c.get(entry.url))
        return Eedrcr9sqd9c.gson
            .fromJson(versionJson, Ed31hft635hk.VanillaVersion::class.java)
    }

    fun resolveFabric(
        mcVersion: String,
        loaderVersion: String? = null,
    ): Pair<Ed31hft635hk.FabricProfile, String> {
        // With no loader given, the first stable entry is chosen, and an empty list fails via
        // error(). The chosen version is returned with the profile so callers know which was used.
        val resolvedLoader = loaderVersion ?: run {
            val loaders = Eedrcr9sqd9c.gson.fromJson(
                String(Eedrcr9sqd9c.get(FABRIC_LOADER_URL)),
                Array<Ed31hft635hk.LoaderInfo>::class.java
            ).toList()
            // Prefer the first stable loader, otherwise take the first one listed
            (loaders.firstOrNull { it.stable } ?: loaders.firstOrNull())?.version
                ?: error("Empty Fabric loader list")
        }
        val profileUrl =
            "https://meta.fabricmc.net/v2/versions/loader/$mcVersion/$resolvedLoader/profile/json"
        val profile = Eedrcr9sqd9c.gson.fromJson(
            String(Eedrcr9sqd9c.get(profileUrl)),
            Ed31hft635hk.FabricProfile::class.java
        )
        return profile to resolvedLoader
    }

    /**
     * Fabric libraries go before vanilla ones, while Fabric arguments go after vanilla ones, so
     * in-order consumers meet Fabric's libraries first and its arguments last. A blank Fabric main
     * class falls back to vanilla's.
     */
    fun merge(
        vanilla: Ed31hft635hk.VanillaVersion,
        fabric: Ed31hft635hk.FabricProfile,
    ): Ed31hft635hk.MergedVersion {
        return Ed31hft635hk.MergedVersion(
            id = vanilla.id,
            type = vanilla.type,
            mainClass = fabric.mainClass.ifBlank { vanilla.mainClass },
            assets = vanilla.assets,
            assetIndex = vanilla.assetIndex,
            downloads = vanilla.downloads,
            libraries = fabric.libraries + vanilla.libraries,
            arguments = Ed31hft635hk.ArgumentLists(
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

    /**
     * Any os.name matching neither "mac" nor "win", including a missing property, maps to
     * natives-linux.
     */
    fun nativesKey(): String {
        val os = System.getProperty("os.name", "").lowercase()
        return when {
            os.contains("mac") -> "natives-osx"
            os.contains("win") -> "natives-windows"
            else -> "natives-linux"
        }
    }
}
