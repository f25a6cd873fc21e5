package dev.felix.ellice.launcher.core

import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps the ellice mod JAR (and the Fabric API it needs) in a game dir's mods folder. Each install
 * is verified against the published hashes and size, and any other ellice-*.jar is removed afterwards.
 */
object ModInstaller {
	data class Release(val version: String = "", val url: String = "", val sha1: String? = null, val sha256: String? = null, val size: Long = -1)

	/**
	 * Fetch the signed ellice release for [adapter] using the user's credentials, install it into the
	 * game dir's mods/ and write the watermark id next to it. Returns the ellice-mod JAR path.
	 * Progress is reported via [onProgress].
	 */
	fun ensureAuthenticatedPresent(
		gameDir: Path,
		adapter: String,
		accessToken: String?,
		hwid: String? = null,
		onProgress: (String, Double?) -> Unit = { _, _ -> },
	): Path? {
		onProgress("Fetching ellice release (beta)", 0.0)
		val signed = try {
			E3gg5fmorenz.fetchSignedRelease(adapter, accessToken, hwid)
		} catch (e: Exception) {
			throw IllegalStateException(friendlyGateError(e.message.orEmpty()), e)
		}
		require(signed.version.isNotBlank() && signed.url.isNotBlank()) { "No release for $adapter yet." }
		val jar = installRelease(gameDir, Release(signed.version, signed.url, signed.sha1, signed.sha256, signed.size), onProgress)
		// This is written only after a successful install, so a failed install leaves no id file.
		writeWatermarkId(gameDir, adapter, signed)
		return jar
	}

	/**
	 * Persist the per-user watermark identity (nonce, adapter, version) to `mods/.ellice-id`.
	 * A missing or blank nonce writes nothing; write failures are ignored.
	 */
	internal fun writeWatermarkId(gameDir: Path, adapter: String, signed: E3gg5fmorenz.SignedRelease) {
		val nonce = signed.watermarkNonce ?: return
		if (nonce.isBlank()) return
		try {
			val modsDir = gameDir.resolve("mods").also { Files.createDirectories(it) }
			val id = mapOf("nonce" to nonce, "adapter" to adapter, "version" to signed.version)
			Files.writeString(modsDir.resolve(".ellice-id"), Http.gson.toJson(id))
		} catch (e: Exception) {
		}
	}

	internal fun friendlyGateError(raw: String): String = when {
		// Checks run in order and the first match wins. Status codes match as bare substrings
		// anywhere in the message.
		raw.contains("login required", ignoreCase = true) || raw.contains("401") -> "Please sign in via the launcher."
		raw.contains("no beta access", ignoreCase = true) || raw.contains("403") -> "No beta access — please redeem a beta key."
		raw.contains("no release", ignoreCase = true) || raw.contains("404") -> "No client build uploaded for this version yet."
		else -> "ellice download failed (${raw.take(160)})."
	}

	/**
	 * A blank value counts as unset.
	 */
	fun defaultBaseUrl(): String? = System.getenv("ELLICE_RELEASES_URL")?.takeIf { it.isNotBlank() }

	/**
	 * Ensure a JAR for [adapter] exists in [gameDir]'s `mods/` folder. [baseUrl] overrides
	 * `$ELLICE_RELEASES_URL`. Progress (and a friendly not-configured message) goes to [onProgress].
	 * Returns the JAR path, or null if no release endpoint is configured.
	 */
	fun ensurePresent(gameDir: Path, adapter: String, baseUrl: String? = defaultBaseUrl(), onProgress: (String, Double?) -> Unit = { _, _ -> }): Path? {
		if (baseUrl.isNullOrBlank()) { onProgress(
			"ellice release endpoint not configured (ELLICE_RELEASES_URL)",
			null
		); return null
		}
		onProgress("Fetching ellice release", 0.0)
		val release = fetchRelease(baseUrl, adapter)
		require(release.version.isNotBlank() && release.url.isNotBlank()) { "Bad release JSON for $adapter" }
		return installRelease(gameDir, release, onProgress)
	}

	/** Download a release into the game dir's mods/, drop any other ellice-*.jar, report progress. */
	private fun installRelease(gameDir: Path, release: Release, onProgress: (String, Double?) -> Unit): Path {
		val modsDir = gameDir.resolve("mods").also { Files.createDirectories(it) }
		// The file name carries the version, e.g. "ellice-0.4.302.jar", which installedVersion
		// parses back.
		val dest = modsDir.resolve("ellice-${release.version}.jar")
		Downloader.downloadFile(
			url = release.url,
			dest = dest,
			expectedSha1 = release.sha1,
			expectedSha256 = release.sha256,
			expectedSize = release.size
		)
		// Keep a single ellice build: drop every other ellice-*.jar.
		Files.list(modsDir).use { st ->
			st.forEach {
				val n = it.fileName.toString()
				if (n.startsWith("ellice-") && n.endsWith(".jar") && it != dest) Files.deleteIfExists(it)
			}
		}
		onProgress("ellice ${release.version}", 1.0)
		return dest
	}

	fun fetchRelease(baseUrl: String, adapter: String): Release {
		// The adapter is not URL-encoded, and a trailing '/' on baseUrl gives a double slash.
		val url = "$baseUrl/$adapter.json"
		// Every Release field has a default, so Gson leaves missing fields at those values. The
		// caller's require rejects a blank version or url.
		return Http.gson.fromJson(
			String(Http.get(url), Charsets.UTF_8),
			Release::class.java
		)
	}

	data class ModrinthHashes(val sha512: String? = null, val sha1: String? = null)

	data class ModrinthFile(val filename: String = "", val url: String = "", val size: Long = -1, val primary: Boolean = false, val hashes: ModrinthHashes = ModrinthHashes())

	data class ModrinthVersion(val version_number: String = "", val files: List<ModrinthFile> = emptyList())

	data class FabricApiRelease(val filename: String, val url: String, val size: Long, val sha512: String?)

	/**
	 * Resolve the Fabric API version published for [mcVersion] on Modrinth and download it into the game
	 * dir's mods/. Returns the mod jar path.
	 */
	fun ensureFabricApi(gameDir: Path, mcVersion: String, onProgress: (String, Double?) -> Unit = { _, _ -> }): Path {
		onProgress("Resolving Fabric API for $mcVersion", 0.0)
		// Modrinth takes these filters as URL-encoded JSON arrays. limit=5 caps how many versions
		// are scanned.
		val query = "game_versions=" + enc("[\"$mcVersion\"]") + "&loaders=" + enc("[\"fabric\"]") + "&limit=5"
		val raw = try {
			String(Http.get("https://api.modrinth.com/v2/project/fabric-api/version?$query"), Charsets.UTF_8)
		} catch (e: Exception) {
			throw IllegalStateException("Fabric API lookup failed (${e.message}). Check your connection.", e)
		}
		val release = pickFabricApiFile(raw) ?: error("No Fabric API found for Minecraft $mcVersion (Modrinth).")
		val modsDir = gameDir.resolve("mods").also { Files.createDirectories(it) }
		val dest = modsDir.resolve(release.filename)
		onProgress("Downloading ${release.filename}", 0.0)
		Downloader.downloadFile(
			url = release.url,
			dest = dest,
			expectedSize = release.size,
			expectedSha512 = release.sha512
		)
		// Keep a single Fabric API jar: drop every other fabric-api-*.jar.
		Files.list(modsDir).use { st ->
			st.forEach {
				val n = it.fileName.toString()
				if (n.startsWith("fabric-api-") && n.endsWith(".jar") && it != dest) Files.deleteIfExists(it)
			}
		}
		onProgress("Fabric API ${release.filename}", 1.0)
		return dest
	}

	private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

	/** Pick the first version that has a .jar file (primary preferred) → (filename, url, size, sha512). */
	internal fun pickFabricApiFile(json: String): FabricApiRelease? {
		val versions = try {
			// Malformed or null JSON lands in the catch and yields null, which the caller reports
			// as "No Fabric API found".
			Http.gson.fromJson(json, Array<ModrinthVersion>::class.java).toList()
		} catch (e: Exception) {
			return null
		}
		// Versions are taken in response order, and the first one with a usable jar wins.
		for (v in versions) {
			val file = v.files.filter { it.filename.endsWith(".jar") && it.url.isNotBlank() }
				.let { jars -> jars.firstOrNull { it.primary } ?: jars.firstOrNull() } ?: continue
			// A blank filename falls back to "fabric-api-<version>.jar" so the cleanup prefix
			// still matches it.
			return FabricApiRelease(file.filename.ifBlank { "fabric-api-${v.version_number}.jar" }, file.url, file.size, file.hashes.sha512)
		}
		return null
	}

	/**
	 * The version of the ellice JAR installed in [modsDir] (derived from `ellice-<version>.jar`),
	 * or null if not installed. If several are present, the highest version wins.
	 */
	fun installedVersion(modsDir: Path, adapter: String): String? {
		// The adapter argument does not narrow the match; any ellice-*.jar counts.
		if (!Files.isDirectory(modsDir)) return null
		return Files.list(modsDir).use { st ->
			st.map { it.fileName.toString() }
				.filter { it.startsWith("ellice-") && it.endsWith(".jar") }
				.map { it.removePrefix("ellice-").removeSuffix(".jar") }
				.max { a, b -> compareVersions(a, b) }
				.orElse(null)
		}
	}

	/** Numeric dot-segment compare ("0.4.302" < "0.4.1000"); falls back to lexicographic per segment. */
	fun compareVersions(a: String, b: String): Int {
		// Splits on both '.' and '-', so "1.0-2" compares as 1, 0, 2. Numeric segments compare as
		// Ints. A mixed or Int-overflowing segment compares as text, so "2" < "rc1". When one side
		// runs out first it is lower: "1.2" < "1.2.0".
		val pa = a.split('.', '-')
		val pb = b.split('.', '-')
		for (i in 0 until maxOf(pa.size, pb.size)) {
			val x = pa.getOrNull(i) ?: return -1
			val y = pb.getOrNull(i) ?: return 1
			val xi = x.toIntOrNull()
			val yi = y.toIntOrNull()
			val c = if (xi != null && yi != null) xi.compareTo(yi) else x.compareTo(y)
			if (c != 0) return c
		}
		return 0
	}
}
