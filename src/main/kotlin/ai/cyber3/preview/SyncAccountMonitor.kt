package ai.cyber3.preview

/** Refresh the stored breach count for [e] in the monitor list, if [e] is being monitored. */
suspend fun AppState.syncAccountMonitor(e: String) {
  val n = breachCount(e) ?: return
  val o = loadMon()
  // Only existing entries are rewritten; this never adds an unmonitored address.
  if (o.has(e)) { o.put(e, n); saveMon(o); refreshMonitor() }
}
