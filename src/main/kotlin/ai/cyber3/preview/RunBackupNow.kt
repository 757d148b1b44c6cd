/*
 * Runs runBackup on src with this state's backupConfig and stores each value its callback receives
 * in backupStatus.
 */
package ai.cyber3.preview

suspend fun AppState.runBackupNow(src: String): BackupResult = runBackup(src, backupConfig) { backupStatus = it }
