/*
 * Splits a comma-separated environment variable into tokens that override VPN account and status
 * values, passing the real values through when no token matches.
 */
package ai.cyber3.preview

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
object VpnQa {
    private val raw = (System.getenv("CYBER3_QA_VPN") ?: "")
        .split(",").map { it.trim() }.filter { it.isNotEmpty() }
    fun has(k: String) = raw.any { it == k }
    fun value(k: String): String? =
        raw.firstOrNull { it.startsWith("$k=") }?.substringAfter("=")
    /**
     * Premium wins over maximus, which wins over free, and free keeps the real used and cap when
     * real is non-null.
     */
    fun me(real: Vpn.Me?): Vpn.Me? = when {
        has("premium") -> Vpn.Me(true, "faster", true, 0, 0, false, 0)
        has("maximus") -> Vpn.Me(true, "maximus", true, 0, 0, false, 0)
        has("free") -> Vpn.Me(false, "free", false, real?.used ?: 91226112L, real?.cap ?: 314572800L, false, 0)
        else -> real
    }
    /**
     * Only the key=value form counts, so a bare "up" token leaves real unchanged.
     */
    fun status(real: Vpn.Status): Vpn.Status = if (value("up") != null) Vpn.Status.UP else real
}
