/*
 * Suspending wrapper that passes id, title and md to ScanReport.writeAccount and returns its
 * nullable File.
 */
package ai.cyber3.preview

import java.io.File

suspend fun writeAccountReport(id: String, title: String, md: String): File? = ScanReport.writeAccount(id, title, md)
