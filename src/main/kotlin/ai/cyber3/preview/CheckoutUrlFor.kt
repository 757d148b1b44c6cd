/*
 * Converts the tier through vpnCheckoutTier before asking Vpn for that period's checkout URL,
 * which may be null.
 */
package ai.cyber3.preview

internal fun checkoutUrlFor(tier: String, period: String): String? =
    Vpn.checkoutUrl(vpnCheckoutTier(tier), period)
