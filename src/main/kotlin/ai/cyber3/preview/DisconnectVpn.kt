package ai.cyber3.preview

/** Stop the VPN. */
suspend fun disconnectVpn() = Vpn.disconnect()
