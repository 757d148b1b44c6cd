package ai.cyber3.preview

/** Tier-ul de facturare pentru planul ales: numele planului din /me („faster” = VPN Nelimitat, „maximus” = Protecție maximă). */
internal fun vpnCheckoutTier(t: String): String = t
