package ai.cyber3.engine

/** The threat edge as the engine sees it: the manifest, the sealed bundle, and the prefix lookup. */
interface EdgeApi {
    suspend fun fetchManifest(): Manifest
    suspend fun downloadBundle(): ByteArray
    /** Full lowercase SHA-256 hex of every known indicator whose hash starts with [prefix4]. */
    suspend fun lookup(prefix4: String): List<String>
}

/** `/v1/manifest`: [bundleSha256] is the hex SHA-256 of the bundle bytes as downloaded; [bundleKey]
 *  the base64 key that opens them (see [ThreatEngine]). */
data class Manifest(val version: String, val count: Int, val bundleSha256: String, val bundleKey: String)

enum class IndicatorType { DOMAIN, URL, IP, HASH, PHONE }
