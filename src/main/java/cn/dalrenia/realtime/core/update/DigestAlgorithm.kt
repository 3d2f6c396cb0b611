package cn.dalrenia.realtime.core.update

/** The digest algorithms a manifest may name — a closed set, anything else is rejected. */
enum class DigestAlgorithm(val jdkName: String, val hexLength: Int) {
    /**
     * hexLength is twice the digest byte length: 32 bytes give 64.
     */
    SHA256("SHA-256", 64),
    SHA512("SHA-512", 128),
}
