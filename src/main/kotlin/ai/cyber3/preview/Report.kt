package ai.cyber3.preview

import org.json.JSONObject

/** Send a report to the edge API; if it is not queued, mark the check accordingly. */
suspend fun AppState.report(t: String, v: String, set: (Check) -> Unit, get: () -> Check) {
    val body = JSONObject().put("type", t).put("value", v).put("note", "desktop report").toString()
    val r = edge.postJson("/v1/report", body)
    // False when the response is null, not JSON, or lacks a true "queued" field.
    val queued = r?.let { runCatching { JSONObject(it).optBoolean("queued") }.getOrDefault(false) } ?: false
    // A report that was not queued is no longer marked reported, so it can be sent again. Reading get() after the
    // request keeps other field changes made meanwhile.
    if (!queued) set(get().copy(reported = false))
}
