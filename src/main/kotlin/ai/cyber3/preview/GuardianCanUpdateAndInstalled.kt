package ai.cyber3.preview

/** True only when the guardian can update AND the auto-update task is installed. */
suspend fun guardianCanUpdateAndInstalled(): Boolean {
  // Short-circuits, so the task check runs only when the guardian can update.
  return Updater.guardianCanUpdate() && Updater.autoTaskInstalled()
}
