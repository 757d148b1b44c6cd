/*
 * Name, size and modification time of one archive found on the destination.
 */
package ai.cyber3.preview

data class BackupEntry(val name: String, val sizeBytes: Long, val epochMs: Long)
