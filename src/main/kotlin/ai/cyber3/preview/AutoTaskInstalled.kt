package ai.cyber3.preview

/** Is the auto-update task installed? */
suspend fun autoTaskInstalled(): Boolean = Updater.autoTaskInstalled()
