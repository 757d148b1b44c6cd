package ai.cyber3.engine

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** [normalized] is "" when the value is not a valid indicator of its type (never malicious then). */
data class CheckResult(val normalized: String, val malicious: Boolean)

/**
 * Motorul IOC. Indicatorii locali sunt ținuți ca „TYPE:normalizat”; ce nu e local se întreabă la
 * edge cu doar primele 4 caractere hex din SHA-256("TYPE:normalizat").
 *
 * Bundle (format comun cu stubs/server.py): nonce(16) ‖ ciphertext ‖ tag(32), cheia = base64 din
 * manifest. Tag = HMAC-SHA256(cheie, "mac" ‖ nonce ‖ ciphertext); textul = ciphertext XOR blocurile
 * HMAC-SHA256(cheie, "enc" ‖ nonce ‖ i pe 4 octeți big-endian). Textul deschis: linii
 * `TYPE<TAB>valoare`, `#` = comentariu — același format ca resursa /indicators.txt.
 */
class ThreatEngine(private val edge: EdgeApi) {
    @Volatile private var local: Set<String> = emptySet()

    val indicatorCount: Int get() = local.size

    /** Manifest, then bundle; throws (and keeps the current set) unless the bundle's SHA-256 and tag match. */
    suspend fun sync(): Boolean {
        val m = edge.fetchManifest()
        val bundle = edge.downloadBundle()
        if (!hex(sha256(bundle)).equals(m.bundleSha256, ignoreCase = true))
            throw SecurityException("bundle SHA-256 differs from the manifest")
        local = parse(String(open(bundle, Base64.getDecoder().decode(m.bundleKey)), Charsets.UTF_8))
        return true
    }

    /** Adds the indicators shipped as the resource /indicators.txt, so checks work before sync and offline. */
    fun loadBundledIndicators(cls: Class<*>) {
        val text = cls.getResourceAsStream("/indicators.txt")?.use { String(it.readBytes(), Charsets.UTF_8) } ?: return
        local = local + parse(text)
    }

    suspend fun check(type: IndicatorType, value: String): CheckResult {
        val n = normalize(type, value)
        if (n.isEmpty()) return CheckResult(n, false)
        val key = "${type.name}:$n"
        if (key in local) return CheckResult(n, true)
        val h = hex(sha256(key.toByteArray(Charsets.UTF_8)))
        // Doar prefixul pleacă; fără răspuns de la edge, verdictul rămâne cel local.
        val hit = runCatching { edge.lookup(h.take(4)).any { it.equals(h, ignoreCase = true) } }.getOrDefault(false)
        return CheckResult(n, hit)
    }

    private fun normalize(type: IndicatorType, raw: String): String {
        val s = raw.trim()
        return when (type) {
            IndicatorType.DOMAIN -> s.lowercase().trimEnd('.').removePrefix("www.")
            IndicatorType.URL -> URL_PARTS.matchEntire(s)?.destructured
                ?.let { (scheme, host, rest) -> "${scheme.lowercase()}://${host.lowercase()}$rest" } ?: s
            IndicatorType.IP -> s
            IndicatorType.HASH -> s.lowercase().takeIf { HASH_HEX.matches(it) } ?: ""
            IndicatorType.PHONE -> {
                val d = s.filter { it in '0'..'9' }
                val num = if (s.startsWith("+")) d else d.removePrefix("00")
                if (s.all { it in PHONE_CHARS } && s.lastIndexOf('+') <= 0 && num.length in 7..15) "+$num" else ""
            }
        }
    }

    private fun parse(text: String): Set<String> = text.lineSequence()
        .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        .mapNotNull { line ->
            val type = IndicatorType.entries.firstOrNull { it.name == line.substringBefore('\t').trim() } ?: return@mapNotNull null
            normalize(type, line.substringAfter('\t', "")).takeIf { it.isNotEmpty() }?.let { "${type.name}:$it" }
        }.toSet()

    private fun open(bundle: ByteArray, key: ByteArray): ByteArray {
        if (bundle.size < 48) throw SecurityException("bundle too short")
        val nonce = bundle.copyOfRange(0, 16)
        val ct = bundle.copyOfRange(16, bundle.size - 32)
        fun mac(vararg parts: ByteArray) = Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(key, "HmacSHA256")); parts.forEach { update(it) } }.doFinal()
        if (!MessageDigest.isEqual(mac("mac".toByteArray(), nonce, ct), bundle.copyOfRange(bundle.size - 32, bundle.size)))
            throw SecurityException("bundle key does not open the bundle")
        val out = ByteArray(ct.size)
        for (b in 0 until (ct.size + 31) / 32) {
            val ks = mac("enc".toByteArray(), nonce, ByteBuffer.allocate(4).putInt(b).array())
            for (j in b * 32 until minOf(ct.size, b * 32 + 32)) out[j] = (ct[j].toInt() xor ks[j - b * 32].toInt()).toByte()
        }
        return out
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private companion object {
        val URL_PARTS = Regex("([A-Za-z][A-Za-z0-9+.-]*)://([^/?#]*)(.*)", RegexOption.DOT_MATCHES_ALL)
        val HASH_HEX = Regex("[0-9a-f]{32}|[0-9a-f]{40}|[0-9a-f]{64}")
        const val PHONE_CHARS = "0123456789+-(). /"
    }
}
