/*
 * Suspending wrapper that forwards the id to Account.scanReport and returns its nullable string
 * unchanged.
 */
package ai.cyber3.preview

suspend fun accountScanReport(id: String): String? = Account.scanReport(id)
