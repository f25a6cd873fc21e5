/*
 * Stand-in for the outside services a launch calls, which can't be had here: Mojang's version
 * manifest, version JSON and resources host, Fabric's loader list, profiles and Maven repository,
 * Modrinth's fabric-api version list, GitHub's releases/latest and the mod release endpoint
 * (ELLICE_RELEASES_URL). Not the real services: at start it builds two game versions with their
 * libraries, assets, client jar (holding FakeGame) and mods, and serves them with the sizes and
 * SHA-1/SHA-256/SHA-512 computed from the bytes it serves.
 */
package dev.felix.ellice.stubs

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest

class LaunchStandIn(private val localBase: String) {
    private val gson = Gson()

    /** Static files by request path, whatever host asked for them. */
    val files = ConcurrentHashMap<String, ByteArray>()
    private val profiles = HashMap<String, String>()
    private val fabricApiVersions = ArrayList<Map<String, Any>>()
    private val githubReleases = ConcurrentHashMap<String, Map<String, Any>>()

    init {
        val clientJar = jar(
            mapOf("dev/felix/ellice/stubs/FakeGame.class" to gameClass()),
            mainClass = GAME_MAIN,
        )
        val objects = (1..4).associate { i ->
            val bytes = "stand-in asset $i".toByteArray()
            files["/${sha1(bytes).take(2)}/${sha1(bytes)}"] = bytes
            "minecraft/sounds/stub$i.ogg" to mapOf("hash" to sha1(bytes), "size" to bytes.size)
        }
        val assetIndex = gson.toJson(mapOf("objects" to objects)).toByteArray()
        files["/v1/packages/assets/stub.json"] = assetIndex

        val manifest = ArrayList<Map<String, String>>()
        for ((n, mc) in VERSIONS.withIndex()) {
            val client = publish("/v1/objects/$mc/client.jar", clientJar)
            val core = publish("/libraries/com/example/stub-core/$mc/stub-core-$mc.jar", jar(mapOf("stub/core.txt" to mc.toByteArray())))
            val natives = publish("/libraries/com/example/stub-natives/1.0/stub-natives-1.0-natives-linux.jar", jar(mapOf("stub/natives.txt" to "linux".toByteArray())))
            val nativesMain = publish("/libraries/com/example/stub-natives/1.0/stub-natives-1.0.jar", jar(mapOf("stub/natives-main.txt" to "main".toByteArray())))
            // The version JSON has none of the javaVersion, releaseTime or logging fields that
            // Mojang's version JSONs carry.
            val version = mapOf(
                "id" to mc,
                "type" to "release",
                "mainClass" to GAME_MAIN,
                "assets" to "stub",
                "assetIndex" to mapOf("id" to "stub", "url" to "https://piston-meta.mojang.com/v1/packages/assets/stub.json", "sha1" to sha1(assetIndex), "size" to assetIndex.size),
                "downloads" to mapOf("client" to client),
                "libraries" to listOf(
                    mapOf("name" to "com.example:stub-core:$mc", "downloads" to mapOf("artifact" to core + ("path" to "com/example/stub-core/$mc/stub-core-$mc.jar"))),
                    mapOf(
                        "name" to "com.example:stub-natives:1.0",
                        "downloads" to mapOf(
                            "artifact" to nativesMain + ("path" to "com/example/stub-natives/1.0/stub-natives-1.0.jar"),
                            "classifiers" to mapOf("natives-linux" to natives + ("path" to "com/example/stub-natives/1.0/stub-natives-1.0-natives-linux.jar")),
                        ),
                        "natives" to mapOf("linux" to "natives-linux", "osx" to "natives-osx", "windows" to "natives-windows"),
                    ),
                    // Allowed on macOS only, so never fetched elsewhere; nothing serves it.
                    mapOf(
                        "name" to "com.example:stub-mac-only:1.0",
                        "downloads" to mapOf("artifact" to mapOf("path" to "com/example/stub-mac-only/1.0/stub-mac-only-1.0.jar", "url" to "https://piston-meta.mojang.com/libraries/com/example/stub-mac-only/1.0/stub-mac-only-1.0.jar", "sha1" to "0", "size" to 1)),
                        "rules" to listOf(mapOf("action" to "allow", "os" to mapOf("name" to "osx"))),
                    ),
                ),
                "arguments" to mapOf(
                    "game" to listOf(
                        "--username", "\${auth_player_name}", "--version", "\${version_name}", "--uuid", "\${auth_uuid}",
                        "--accessToken", "\${auth_access_token}", "--gameDir", "\${game_directory}", "--assetsDir", "\${assets_root}",
                        "--assetIndex", "\${assets_index_name}",
                        mapOf("rules" to listOf(mapOf("action" to "allow", "features" to mapOf("is_demo_user" to true))), "value" to "--demo"),
                    ),
                    "jvm" to listOf(
                        mapOf("rules" to listOf(mapOf("action" to "allow", "os" to mapOf("name" to "osx"))), "value" to listOf("-XstartOnFirstThread")),
                        "-Djava.library.path=\${natives_directory}", "-cp", "\${classpath}",
                    ),
                ),
            )
            files["/v1/packages/$mc.json"] = gson.toJson(version).toByteArray()
            manifest += mapOf("id" to mc, "type" to "release", "url" to "https://piston-meta.mojang.com/v1/packages/$mc.json")

            // Fabric: the loader and intermediary come by Maven name from the repository url.
            for (lib in listOf("net/fabricmc/fabric-loader/$LOADER/fabric-loader-$LOADER.jar", "net/fabricmc/intermediary/$mc/intermediary-$mc.jar")) {
                files["/$lib"] = jar(mapOf("stub/${lib.substringAfterLast('/')}.txt" to lib.toByteArray()))
            }
            profiles["$mc/$LOADER"] = gson.toJson(mapOf(
                "id" to "fabric-loader-$LOADER-$mc",
                "mainClass" to GAME_MAIN,
                "libraries" to listOf(
                    mapOf("name" to "net.fabricmc:fabric-loader:$LOADER", "url" to "https://maven.fabricmc.net/"),
                    mapOf("name" to "net.fabricmc:intermediary:$mc", "url" to "https://maven.fabricmc.net/"),
                ),
                "arguments" to mapOf("game" to emptyList<String>(), "jvm" to listOf("-DFabricMcEmu=net.minecraft.client.main.Main")),
            ))

            // Two fabric-api builds for this version, newest first; each lists its sources jar first.
            for (build in listOf(2, 1)) {
                val name = "fabric-api-0.$build.$n+$mc"
                val main = jar(mapOf("fabric.mod.json" to """{"id":"fabric-api","version":"0.$build.$n+$mc"}""".toByteArray()))
                val sources = jar(mapOf("README.txt" to name.toByteArray()))
                files["/data/$name.jar"] = main
                files["/data/$name-sources.jar"] = sources
                fun file(bytes: ByteArray, filename: String, primary: Boolean) = mapOf(
                    "filename" to filename, "url" to "https://api.modrinth.com/data/$filename", "size" to bytes.size, "primary" to primary,
                    "hashes" to mapOf("sha1" to sha1(bytes), "sha512" to hex("SHA-512", bytes)),
                )
                fabricApiVersions += mapOf(
                    "version_number" to "0.$build.$n+$mc", "game_versions" to listOf(mc), "loaders" to listOf("fabric"),
                    "files" to listOf(file(sources, "$name-sources.jar", false), file(main, "$name.jar", true)),
                )
            }

            // The mod's release for this version's adapter.
            val adapter = "mc" + mc.replace('.', '_')
            val modVersion = "0.4.${300 + n}"
            val mod = jar(mapOf("fabric.mod.json" to """{"id":"ellice","version":"$modVersion"}""".toByteArray()))
            files["/releases/files/ellice-$modVersion-$adapter.jar"] = mod
            files["/releases/$adapter.json"] = gson.toJson(mapOf(
                "version" to modVersion, "url" to "$localBase/releases/files/ellice-$modVersion-$adapter.jar",
                "sha1" to sha1(mod), "sha256" to hex("SHA-256", mod), "size" to mod.size,
            )).toByteArray()
        }
        // The manifest holds only the versions list, each entry with just id, type and url;
        // Mojang's version_manifest_v2 also has a latest block and sha1, time and releaseTime for
        // each entry.
        files["/mc/game/version_manifest_v2.json"] = gson.toJson(mapOf("versions" to manifest)).toByteArray()
        // Each loader entry has only version and stable; Fabric's meta also gives separator, build
        // and maven for each loader.
        files["/v2/versions/loader"] = gson.toJson(listOf(
            mapOf("version" to "0.17.0-beta.1", "stable" to false),
            mapOf("version" to LOADER, "stable" to true),
        )).toByteArray()

        publishRelease("ellice/launcher", "v1.1.0", listOf(
            "ellice-launcher_1.1.0_amd64.deb", "ellice-launcher_1.1.0_arm64.deb",
            "ellice-launcher-1.1.0-x64.exe", "ellice-launcher-1.1.0.dmg",
        ))
    }

    /** Publishes a GitHub release of [repo] ("owner/name") with assets of the given names. */
    fun publishRelease(repo: String, tag: String, assets: List<String>) {
        githubReleases[repo] = mapOf(
            "tag_name" to tag, "name" to tag, "body" to "Release $tag",
            "assets" to assets.map { name ->
                val bytes = "$repo $tag $name".toByteArray()
                files["/downloads/$repo/$tag/$name"] = bytes
                mapOf("name" to name, "browser_download_url" to "$localBase/downloads/$repo/$tag/$name", "size" to bytes.size)
            },
        )
    }

    /** The answer for [path], or null when this stand-in has nothing there. */
    fun answer(path: String, query: String?): Pair<Int, ByteArray>? {
        files[path]?.let { return 200 to it }
        Regex("/v2/versions/loader/([^/]+)/([^/]+)/profile/json").matchEntire(path)?.let { m ->
            val profile = profiles["${m.groupValues[1]}/${m.groupValues[2]}"] ?: return 404 to "no profile".toByteArray()
            return 200 to profile.toByteArray()
        }
        if (path == "/v2/project/fabric-api/version") {
            val params = query.orEmpty().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
            val wanted = params["game_versions"]?.let { gson.fromJson(it, Array<String>::class.java).toSet() }
            val loaders = params["loaders"]?.let { gson.fromJson(it, Array<String>::class.java).toSet() }
            val limit = params["limit"]?.toIntOrNull() ?: 10
            // Results keep the order in which they were added (VERSIONS order, build 2 before
            // build 1 for each version) rather than Modrinth's newest-first order across versions,
            // and any other query parameters are ignored.
            val matching = fabricApiVersions.filter { v ->
                (wanted == null || (v["game_versions"] as List<*>).any { it in wanted }) &&
                    (loaders == null || (v["loaders"] as List<*>).any { it in loaders })
            }.take(limit)
            return 200 to gson.toJson(matching).toByteArray()
        }
        Regex("/repos/([^/]+/[^/]+)/releases/latest").matchEntire(path)?.let { m ->
            val release = githubReleases[m.groupValues[1]] ?: return 404 to """{"message":"Not Found"}""".toByteArray()
            return 200 to gson.toJson(release).toByteArray()
        }
        return null
    }

    private fun publish(path: String, bytes: ByteArray): Map<String, Any> {
        files[path] = bytes
        return mapOf("url" to "https://piston-meta.mojang.com$path", "sha1" to sha1(bytes), "size" to bytes.size)
    }

    private fun gameClass(): ByteArray =
        FakeGame::class.java.getResourceAsStream("FakeGame.class")!!.use { it.readBytes() }

    companion object {
        val VERSIONS = listOf("1.21.4", "26.1.2")
        const val LOADER = "0.16.14"
        const val GAME_MAIN = "dev.felix.ellice.stubs.FakeGame"

        fun sha1(bytes: ByteArray) = hex("SHA-1", bytes)

        fun hex(algorithm: String, bytes: ByteArray): String =
            MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

        /** A jar with fixed entry times, so the same content always gives the same hashes. */
        fun jar(entries: Map<String, ByteArray>, mainClass: String? = null): ByteArray {
            val manifest = Manifest().apply {
                mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
                if (mainClass != null) mainAttributes[Attributes.Name.MAIN_CLASS] = mainClass
            }
            val out = ByteArrayOutputStream()
            JarOutputStream(out).use { jar ->
                jar.putNextEntry(JarEntry("META-INF/MANIFEST.MF").apply { time = 0 })
                manifest.write(jar)
                for ((name, bytes) in entries) {
                    jar.putNextEntry(JarEntry(name).apply { time = 0 })
                    jar.write(bytes)
                }
            }
            return out.toByteArray()
        }
    }
}
