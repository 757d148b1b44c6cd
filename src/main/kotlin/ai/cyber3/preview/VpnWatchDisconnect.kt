package ai.cyber3.preview

/** Disconnect the tunnel. */
suspend fun vpnWatchDisconnect() = Vpn.disconnect()
