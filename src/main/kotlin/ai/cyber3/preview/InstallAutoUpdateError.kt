package ai.cyber3.preview

/** Installs the auto-update task; returns the error, if any. */
suspend fun installAutoUpdateError(): String? = Updater.installAutoUpdate(true)
