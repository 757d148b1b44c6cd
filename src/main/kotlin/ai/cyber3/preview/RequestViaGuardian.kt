package ai.cyber3.preview

/** Ask the guardian to perform the update. */
suspend fun requestViaGuardian(): Boolean = Updater.requestViaGuardian()
