package ai.cyber3.preview

/** Read the VPN account status. */
suspend fun vpnWatchAfter(): Vpn.Me? = Vpn.me()
