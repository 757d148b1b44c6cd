package ai.cyber3.preview

/** Checkout URL for the given tier and billing period. */
public suspend fun checkoutUrlFor(tier: String, period: String): String? =
    Vpn.checkoutUrl(tier, period)
