package ai.cyber3.preview

// ── Backup ────────────────────────────────────────────────────────────────────

data class BackupConfig(val destination: String = "", val retention: Int = 10)
