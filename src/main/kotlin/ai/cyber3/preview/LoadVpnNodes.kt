/*
 * Suspending wrapper that returns the string list from Vpn.nodes() unchanged.
 */
package ai.cyber3.preview

suspend fun loadVpnNodes(): List<String> = Vpn.nodes()
