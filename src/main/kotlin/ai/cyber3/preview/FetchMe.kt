/*
 * Returns whatever Vpn.me reports for the current account, which may be null.
 */
package ai.cyber3.preview

private fun fetchMe(): Vpn.Me? =
    Vpn.me()
