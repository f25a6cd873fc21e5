package dev.felix.ellice.launcher.core

import java.net.NetworkInterface
import java.security.MessageDigest

/**
 * A hardware identifier derived from OS properties, the user name and the
 * machine's MAC addresses.
 */
object HardwareFingerprint {
    /** Stable across runs on the same machine. */
    fun stable(): String = try {
        // Every machine that hits an error gets this same constant. That value is not unique per
        // machine.
        fingerprint(parts())
    } catch (_: Exception) {
        "hw1_unknown"
    }

    internal fun parts(): List<String> = buildList {
        add(System.getProperty("os.name", ""))
        add(System.getProperty("os.version", ""))
        add(System.getProperty("os.arch", ""))
        add(System.getProperty("user.name", ""))
        addAll(macAddresses())
    }

    internal fun macAddresses(): List<String> {
        val macs = ArrayList<String>()
        try {
            val nets = NetworkInterface.getNetworkInterfaces() ?: return macs
            while (nets.hasMoreElements()) {
                val nif = nets.nextElement() ?: continue
                try {
                    // Only interfaces that are up count, so bringing an adapter up or down changes
                    // the result.
                    if (nif.isLoopback || !nif.isUp || nif.isVirtual) continue
                    // getHardwareAddress may return null or throw; either way the NIC is skipped.
                    val hw = nif.hardwareAddress ?: continue
                    if (hw.isNotEmpty()) {
                        // Negative bytes print as unsigned two-digit hex, so -1 becomes "ff" and
                        // 10 becomes "0a".
                        macs.add(hw.joinToString("") { "%02x".format(it) })
                    }
                } catch (_: Exception) { /* skip this NIC */ }
            }
        } catch (_: Exception) {
            // keep whatever was collected
        }
        // Sorting makes the hash independent of the order in which the OS enumerates interfaces.
        return macs.sorted()
    }

    /**
     * SHA-256 of the inputs joined with "|", hex-encoded and prefixed
     * with "hw1_".
     */
    internal fun fingerprint(parts: List<String>): String = try {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(parts.joinToString("|").toByteArray())
        "hw1_" + bytes.joinToString("") { "%02x".format(it) }
    } catch (_: Exception) {
        "hw1_unknown"
    }
}
