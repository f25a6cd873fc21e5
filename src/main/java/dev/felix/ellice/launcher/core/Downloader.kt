package dev.felix.ellice.launcher.core

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * Downloads files checked against their published size and hashes, and runs download batches on a
 * thread pool.
 */
object Downloader {

    /**
     * Fetches [url] into [dest]. A file already in place that passes every given check is kept; a
     * null hash or a size of -1 is not checked. The bytes are written only once they match.
     */
    fun downloadFile(
        url: String,
        dest: Path,
        expectedSha1: String? = null,
        expectedSha256: String? = null,
        expectedSha512: String? = null,
        expectedSize: Long = -1,
    ) {
        if (Files.isRegularFile(dest) &&
            mismatch(Files.readAllBytes(dest), expectedSha1, expectedSha256, expectedSha512, expectedSize) == null
        ) return
        val bytes = Http.get(url)
        mismatch(bytes, expectedSha1, expectedSha256, expectedSha512, expectedSize)?.let {
            throw IllegalStateException("Download of ${Http.shortUrl(url)} failed: $it")
        }
        Files.createDirectories(dest.toAbsolutePath().parent)
        val part = dest.resolveSibling("${dest.fileName}.part")
        Files.write(part, bytes)
        Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING)
    }

    /** The first check that [bytes] fail, as a message, or null when all pass. */
    internal fun mismatch(bytes: ByteArray, sha1: String?, sha256: String?, sha512: String?, size: Long): String? {
        if (size >= 0 && bytes.size.toLong() != size) return "size mismatch (expected $size, got ${bytes.size})"
        for ((algorithm, expected) in listOf("SHA-1" to sha1, "SHA-256" to sha256, "SHA-512" to sha512)) {
            if (expected.isNullOrBlank()) continue
            val actual = MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }
            if (!actual.equals(expected.trim(), ignoreCase = true)) {
                return "$algorithm mismatch (expected $expected, got $actual)"
            }
        }
        return null
    }

    /**
     * Runs [block] for every item on [threads] worker threads and waits for all of them. The first
     * failure, in item order, is rethrown as it was thrown.
     */
    fun <T> runParallel(items: List<T>, threads: Int, block: (T) -> Unit) {
        if (items.isEmpty()) return
        val pool = Executors.newFixedThreadPool(threads.coerceIn(1, items.size)) { r ->
            Thread(r, "ellice-download").apply { isDaemon = true }
        }
        try {
            val futures = items.map { item -> pool.submit(Callable { block(item) }) }
            var failure: Throwable? = null
            for (future in futures) {
                try {
                    future.get()
                } catch (e: ExecutionException) {
                    if (failure == null) failure = e.cause ?: e
                }
            }
            failure?.let { throw it }
        } finally {
            pool.shutdown()
        }
    }
}
