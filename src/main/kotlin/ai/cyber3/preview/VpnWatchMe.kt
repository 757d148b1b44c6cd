package ai.cyber3.preview

/** Read the VPN account status. */
suspend fun vpnWatchMe(): Vpn.Me? = Vpn.me()
