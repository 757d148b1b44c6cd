/*
 * Fetches the node list over HTTP on the IO dispatcher and records every listed name as healthy.
 * GlobeNode entries are built only for records with complete location data. Those entries, plus
 * the optional registered-name set, are merged into GlobeNodeRegistry before the healthy set is
 * stored there and returned.
 */
package ai.cyber3.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// GET /nodes → the set of node names reported healthy, AND MERGE every
// located entry into GlobeNodeRegistry. Any failure yields null.
internal suspend fun fetchHealthyNodes(): Set<String>? = withContext(Dispatchers.IO) {
    runCatching {
        val c = (URL(serverUrl("https://nodes-api.example/nodes"))
            .openConnection() as HttpURLConnection)
        c.connectTimeout = 6_000; c.readTimeout = 6_000
        // The finally block disconnects even when reading or JSON parsing throws.
        try {
            val j = JSONObject(c.inputStream.readBytes().decodeToString())
            val arr = j.getJSONArray("nodes")
            val live = ArrayList<GlobeNode>()
            val healthy = buildSet {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val name = o.getString("name")
                    // A name is added even when its location fields are incomplete, so healthy can
                    // hold names that have no GlobeNode.
                    add(name)
                    val lat = o.optDouble("lat"); val lon = o.optDouble("lon")
                    val city = o.optString("city"); val cc = o.optString("country")
                    val ip = o.optString("ip")
                    // optDouble yields NaN for missing or non-numeric lat/lon, so the NaN checks
                    // drop unlocated entries; country must be exactly two characters.
                    if (!lat.isNaN() && !lon.isNaN() && city.isNotBlank()
                        && cc.length == 2 && ip.isNotBlank()
                    ) live.add(GlobeNode(name, city, cc, lat, lon, ip))
                }
            }
            // `registered` is optional; when absent, reg stays null
            val reg = j.optJSONArray("registered")?.let { ra ->
                buildSet { for (i in 0 until ra.length()) add(ra.getString(i)) }
            }
            // Merge runs before setHealthy; if parsing throws earlier, neither registry update
            // happens.
            GlobeNodeRegistry.merge(live, reg)
            GlobeNodeRegistry.setHealthy(healthy)
            healthy
        } finally { c.disconnect() }
    }.getOrNull()
}
