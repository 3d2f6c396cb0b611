package cn.dalrenia.realtime.core.update

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * A content digest, `algorithm:hex` — kept with its algorithm and length so SHA-256 and SHA-512
 * values are never compared to one another by accident.
 *
 * Comparison is constant-time over the hex form of the same algorithm, so a manifest digest can be
 * checked against our own without leaking the position of the first mismatch.
 */
data class Digest private constructor(val algorithm: DigestAlgorithm, val hex: String) {

    /** Constant-time equality against [other]; always false across algorithms. */
    fun matches(other: Digest?): Boolean =
        other != null && other.algorithm == algorithm &&
            MessageDigest.isEqual(
                hex.toByteArray(Charsets.US_ASCII),
                other.hex.toByteArray(Charsets.US_ASCII),
            )

    /**
     * Lowercased enum name plus hex, the same form parse reads back, e.g. "sha256:" followed by 64
     * hex digits.
     */
    override fun toString(): String = "${algorithm.name.lowercase(Locale.ROOT)}:$hex"

    companion object {
        private val HEX = Regex("[0-9a-f]+")

        /** Builds a digest from its hex form, or null when the hex is the wrong length or not hex. */
        fun of(algorithm: DigestAlgorithm, hex: String): Digest? {
            // Trimmed and lowercased so uppercase or padded manifest hex still matches the
            // lowercase hex that compute produces.
            val clean = hex.trim().lowercase(Locale.ROOT)
            // The length check ties the hex to its algorithm, so matches never compares byte
            // arrays of different lengths.
            if (clean.length != algorithm.hexLength || !clean.matches(HEX)) return null
            return Digest(algorithm, clean)
        }

        /**
         * Parses the manifest form `algorithm:hex`. A bare hex string is accepted and taken as
         * [algorithm]. Unknown algorithm names are rejected rather than guessed.
         */
        fun parse(text: String?, algorithm: DigestAlgorithm = DigestAlgorithm.SHA256): Digest? {
            val raw = text?.trim().orEmpty()
            if (raw.isEmpty()) return null
            val colon = raw.indexOf(':')
            // A leading colon (index 0) falls through as bare hex and is then rejected, since ':'
            // is not a hex digit.
            if (colon <= 0) return of(algorithm, raw)

            val name = raw.substring(0, colon).lowercase(Locale.ROOT)
            // Matched against enum names, so "sha256" or "SHA512" is accepted but the JDK spelling
            // "sha-256" is not.
            val chosen = DigestAlgorithm.entries.firstOrNull { it.name.lowercase(Locale.ROOT) == name }
                ?: return null
            return of(chosen, raw.substring(colon + 1))
        }

        /** Computes the digest of [bytes]. */
        @Throws(NoSuchAlgorithmException::class)
        fun compute(algorithm: DigestAlgorithm, bytes: ByteArray): Digest {
            val digest = MessageDigest.getInstance(algorithm.jdkName).digest(bytes)
            return Digest(algorithm, digest.toHex())
        }
    }
}

/** Lowercase hex of this byte array. */
fun ByteArray.toHex(): String {
    val digits = "0123456789abcdef"
    val out = StringBuilder(size * 2)
    for (byte in this) {
        // Masking undoes sign extension: byte -1 becomes 255 and yields "ff", not a negative
        // index.
        val value = byte.toInt() and 0xff
        out.append(digits[value ushr 4]).append(digits[value and 0x0f])
    }
    return out.toString()
}
