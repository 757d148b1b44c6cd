package ai.cyber3.preview

import ai.cyber3.engine.IndicatorType
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class AppState(
    private val start: Screen,
    private val edge: JvmEdgeApi,
) {

    private suspend fun explain(indicator: String, tags: List<String>): String? {
        val body = JSONObject().put("indicator", indicator).put("tags", JSONArray(tags)).put("lang", LANG)
        val resp = edge.postJson("/v1/explain", body.toString()) ?: return null
        // A malformed reply or a blank explanation yields null.
        return runCatching {
            JSONObject(resp).optString("explanation").ifBlank { null }
        }.getOrNull()
    }

    // Collects URL and domain indicators from free text, keeping first-seen order without duplicates.
    private fun extract(text: String): List<Pair<IndicatorType, String>> {
        val out = LinkedHashSet<Pair<IndicatorType, String>>()
        urlRegex.findAll(text).forEach { m ->
            val u = m.value.trimEnd(*".,)\"'".toCharArray())
            out.add(IndicatorType.URL to u)
            // An unparsable URI or one without a host adds no domain.
            runCatching { URI(u).host }.getOrNull()?.let { host ->
                out.add(IndicatorType.DOMAIN to host)
            }
        }
        // Hosts already added from URLs are dropped as duplicates by the set.
        domainRegex.findAll(text).forEach { m ->
            out.add(IndicatorType.DOMAIN to m.value)
        }
        return out.toList()
    }

    private fun typeStr(t: IndicatorType): String = when (t) {
        IndicatorType.DOMAIN -> "domain"
        IndicatorType.URL -> "url"
        IndicatorType.IP -> "ip"
        IndicatorType.HASH -> "hash"
        IndicatorType.PHONE -> "phone"
    }

}
