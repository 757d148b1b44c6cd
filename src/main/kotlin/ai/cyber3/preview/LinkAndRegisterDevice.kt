/*
 * Runs both steps in order, so if linking throws, registration never runs.
 */
package ai.cyber3.preview

// Links the account's key to the VPN, then registers this device with the account.
suspend fun linkAndRegisterDevice() {
    Vpn.linkAccount(Account.key())
    Account.registerDevice()
}
