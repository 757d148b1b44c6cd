/*
 * Delegates to Account.devices and returns its list of devices, or its null, unchanged.
 */
package ai.cyber3.preview

suspend fun loadDevices(): List<Account.Device>? = Account.devices()
