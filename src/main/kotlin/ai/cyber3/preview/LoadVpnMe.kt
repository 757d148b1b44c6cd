/*
 * Suspending wrapper that returns the result of Vpn.me() unchanged, including null.
 */
package ai.cyber3.preview

suspend fun loadVpnMe(): Vpn.Me? = Vpn.me()
