/*
 * Holds the data classes that Gson fills from version manifests, vanilla version files and Fabric
 * profiles, plus one combined version type. Each parsed class gives every constructor parameter a
 * default, so Kotlin emits a no-argument constructor and absent JSON keys keep these defaults
 * instead of becoming null.
 */
package dev.felix.ellice.launcher.core

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Mirrors Minecraft's version JSON format (Mojang + Fabric Meta).
 */
object VersionJson {

    data class VersionManifest(
        val versions: List<ManifestEntry> = emptyList()
    )

    data class ManifestEntry(
        val id: String = "",
        val type: String = "",
        val url: String = "",
    )

    data class LoaderInfo(
        val version: String = "",
        val stable: Boolean = false,
    )

    /**
     * When the file has no type key, the type falls back to "release"; assets and assetIndex stay
     * null.
     */
    data class VanillaVersion(
        val id: String = "",
        val type: String = "release",
        val mainClass: String = "",
        val assets: String? = null,
        @SerializedName("assetIndex") val assetIndex: AssetIndexRef? = null,
        val downloads: Downloads? = null,
        val libraries: List<Library> = emptyList(),
        val arguments: ArgumentLists = ArgumentLists(),
    )

    /**
     * A size of -1 means the key was absent, so size checks should skip that value.
     */
    data class AssetIndexRef(
        val id: String = "",
        val url: String = "",
        val sha1: String? = null,
        val size: Long = -1,
    )

    data class Downloads(
        val client: ClientDownload? = null,
    )

    data class ClientDownload(
        val url: String = "",
        val sha1: String? = null,
        val size: Long = -1,
    )

    data class FabricProfile(
        val id: String = "",
        val mainClass: String = "",
        val libraries: List<Library> = emptyList(),
        val arguments: ArgumentLists = ArgumentLists(),
    )

    /**
     * Entries stay raw JsonElement values, so each reader must handle both plain strings and
     * objects.
     */
    data class ArgumentLists(
        val game: List<JsonElement> = emptyList(),
        val jvm: List<JsonElement> = emptyList(),
    )

    /**
     * Every field is nullable, so callers must null-check each one before use.
     */
    data class Library(
        val name: String? = null,
        val url: String? = null,
        val downloads: LibraryDownloads? = null,
        val natives: Map<String, String>? = null,
        val rules: List<RuleEvaluator.Rule>? = null,
    )

    data class LibraryDownloads(
        val artifact: Artifact? = null,
        val classifiers: Map<String, Artifact>? = null,
    )

    data class Artifact(
        val path: String = "",
        val url: String = "",
        val sha1: String? = null,
        val size: Long = -1,
    )

    /**
     * Nothing here has a default, so each field must be given in code.
     */
    data class MergedVersion(
        val id: String,
        val type: String,
        val mainClass: String,
        val assets: String?,
        val assetIndex: AssetIndexRef?,
        val downloads: Downloads?,
        val libraries: List<Library>,
        val arguments: ArgumentLists,
    )
}
