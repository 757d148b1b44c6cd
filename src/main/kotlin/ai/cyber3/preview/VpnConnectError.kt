package ai.cyber3.preview

/**
 * Connect the VPN to the configured node; a blank node is passed on as null.
 * Returns the error, if any.
 */
suspend fun AppState.vpnConnectError(): String? {
  val v = vpnNode
  // An empty or whitespace-only node is passed on as null.
  return Vpn.connect(v.ifBlank { null })
}
