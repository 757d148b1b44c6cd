/*
 * Delegates to Account.scans and returns its list of scan items, or its null, unchanged.
 */
package ai.cyber3.preview

suspend fun loadAccountScans(): List<Account.ScanItem>? = Account.scans()
