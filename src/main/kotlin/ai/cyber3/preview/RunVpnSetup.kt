package ai.cyber3.preview

/**
 * Runs the elevated VPN setup, showing each progress message in the setup label.
 * Returns the error, if any.
 */
suspend fun AppState.runVpnSetup(): String? = Vpn.runElevatedSetup { vpnSetupLabel = it }
