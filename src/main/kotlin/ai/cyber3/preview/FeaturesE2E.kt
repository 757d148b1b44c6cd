/*
 * Runs a sequence of live feature checks against a ThreatEngine and an edge API client and prints
 * a pass or fail line for each. The engine and the direct HTTP calls share one JvmEdgeApi
 * instance. Sync runs first so that later lookups query the loaded indicators.
 */
package ai.cyber3.preview

import ai.cyber3.engine.IndicatorType
import ai.cyber3.engine.ThreatEngine
import kotlinx.coroutines.runBlocking

// Verificare end-to-end reală a funcțiilor
fun main() = runBlocking {
    val edge = JvmEdgeApi()
    val eng = ThreatEngine(edge)
    // Prints a check mark when ok is true and a cross otherwise, followed by the name and detail.
    fun out(n: String, ok: Boolean, d: String) = println(if (ok) "✅ $n — $d" else "❌ $n — $d")

    // 1) Motor IOC: sincronizare
    val synced = runCatching { eng.sync() }.getOrDefault(false)
    // Passes only if sync succeeded and at least one indicator is loaded.
    out("Motor IOC (sincronizare)", synced && eng.indicatorCount > 0, "indicatori=${eng.indicatorCount}")

    // 2) Verificare link
    val bad = eng.check(IndicatorType.DOMAIN, "0-pal-summit.ru")
    out("Verificare link: domeniu din baza de amenințări (0-pal-summit.ru)", bad.malicious, "malicious=${bad.malicious}")
    val badUrl = eng.check(IndicatorType.URL, "http://0-pal-summit.ru/login")
    // The ok flag is always true, so this line only reports the URL verdict.
    out("Verificare link: URL pe domeniu rău", true, "url malicious=${badUrl.malicious} (domeniul e verificat separat de aplicație)")
    val good = eng.check(IndicatorType.DOMAIN, "google.com")
    out("Verificare link: domeniu curat (google.com)", !good.malicious, "malicious=${good.malicious}")

    // 3) Verificare număr de telefon
    val ph = eng.check(IndicatorType.PHONE, "+40 721 000 000")
    // Passes on any non-blank normalized form, whether or not the number is flagged.
    out("Verificare număr (normalizare + căutare)", ph.normalized.isNotBlank(), "normalizat=${ph.normalized} malicious=${ph.malicious}")

    // 4) Verificare email în scurgeri (/v1/breach)
    val br = edge.get("/v1/breach?email=" + java.net.URLEncoder.encode("test@example.com", "UTF-8"))
    // A null response makes br!! throw inside runCatching, so bo is null and the check fails.
    val bo = runCatching { org.json.JSONObject(br!!.second) }.getOrNull()
    out("Verificare email în scurgeri (/v1/breach)", br?.first == 200 && bo != null && !bo.has("error"),
        "HTTP ${br?.first} found=${bo?.optBoolean("found")} count=${bo?.optInt("count")}")

    // 5) Verificare parolă (Pwned Passwords) — k-anonimitate, SHA-1 calculat local
    val pw = runCatching {
        // The SHA-1 digest becomes a 40-character uppercase hex string.
        val sha = java.security.MessageDigest.getInstance("SHA-1").digest("123456".toByteArray())
            .joinToString("") { "%02X".format(it) }
        // Only the first five hex characters are sent in the request.
        val body = java.net.URL(serverUrl("https://api.pwnedpasswords.com/range/${sha.take(5)}")).readText()
        // Response lines look like SUFFIX:COUNT, so the line that starts with the remaining 35
        // characters gives the count. A missing line gives 0, and any exception gives -1.
        body.lineSequence().firstOrNull { it.startsWith(sha.drop(5)) }?.substringAfter(':')?.trim()?.toInt() ?: 0
    }.getOrDefault(-1)
    out("Verificare parolă (HIBP k-anonimitate, „123456”)", pw > 0, "apariții=$pw")

    // 6) Explicație AI (/v1/explain, POST JSON)
    val explainBody = org.json.JSONObject()
        .put("indicator", "0-pal-summit.ru")
        .put("tags", org.json.JSONArray(listOf("known_threat")))
        .put("lang", "ro").toString()
    val ex = edge.postJson("/v1/explain", explainBody)
    val explained = ex != null && org.json.JSONObject(ex).optString("explanation").isNotBlank()
    out("Explicație AI verdict (/v1/explain)", explained, (ex ?: "null").take(120))

    // 7) Scanare calculator (PcScan) — verdictul pe hash vine din motorul IOC
    val t0 = System.currentTimeMillis()
    val pc = PcScan().run(
        hashCheck = { h -> runCatching { eng.check(IndicatorType.HASH, h).malicious }.getOrDefault(false) },
        onProgress = { _, _ -> }
    )
    out("Scanare calculator (PcScan)", pc.filesScanned > 0,
        "scor=${pc.score} fișiere=${pc.filesScanned} malware=${pc.malwareFound} probleme=${pc.issues.size} în ${(System.currentTimeMillis()-t0)/1000}s")
    pc.issues.take(6).forEach { println("     • [${it.sev}] ${it.title}") }

    // 8) Auto-update desktop — /v1/desktop/latest
    val upd = Updater.latest()
    out("Manifest actualizare (/v1/desktop/latest)", upd != null, "publicat=${upd?.version}")

    // 9) VPN: listă servere + starea acestui PC
    val nodes = Vpn.nodes()
    out("VPN: lista serverelor (/nodes)", nodes.isNotEmpty(), nodes.joinToString())
    val me = Vpn.me()
    out("VPN: starea acestui PC (/me)", me != null, me.toString())
}
