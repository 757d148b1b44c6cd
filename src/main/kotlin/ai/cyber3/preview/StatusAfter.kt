package ai.cyber3.preview

import org.json.JSONObject

/** Update status as of [t0]. */
suspend fun statusAfter(t0: Long): JSONObject? = Updater.statusAfter(t0)
