/*
 * Outcome of runBackup; name and size are set only on success.
 */
package ai.cyber3.preview

data class BackupResult(
    val ok: Boolean,
    val message: String,
    val name: String? = null,
    val sizeBytes: Long = 0
)
