package ai.cyber3.preview

import ai.cyber3.engine.IndicatorType
import ai.cyber3.engine.ThreatEngine
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppState {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main makes every state
     * write below happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val edge = JvmEdgeApi("https://threat-edge.example")
    internal val engine = ThreatEngine(edge).also { it.loadBundledIndicators(javaClass) }
    private val net = NetScan(edge)

    fun startNetScan() {
        // Only one network scan runs at a time; a second call while scanning does nothing.
        if (netScanning) return
        netScanning = true; netProgress = 0f; netLabel = t("Pornesc scanarea rețelei…"); netResult = null
        scope.launch {
            try {
                netResult = net.run(Account.key()) { pr, lb -> netProgress = pr; netLabel = lb }
                // Scan history is refreshed only when the server returned a scanId.
                if (netResult?.scanId != null) refreshAccScans()
            } catch (e: Throwable) {
                // Any failure still yields a result with zero counts and no scanId, so the UI
                // always has something to show; finally clears the busy flag either way.
                netResult = NetResult(0, 0, emptyList(), t("Scanarea nu s-a putut finaliza. Reîncearcă. Detaliu: ") + (e.message ?: e.toString()), null)
            } finally { netScanning = false; netLabel = "" }
        }
    }

    var numInput by mutableStateOf("")
    var num by mutableStateOf(Check())
        private set

    fun checkNumber() {
        val raw = numInput
        if (raw.isBlank() || !ready) return
        num = Check(verdict = Verdict.NONE, title = "…")
        scope.launch {
            // Any engine failure becomes null here, so it falls into the empty-normalized branch
            // and is shown as an invalid number, not as an error.
            val v = runCatching { engine.check(IndicatorType.PHONE, raw) }.getOrNull()
            val norm = v?.normalized ?: ""
            num = when {
                norm.isEmpty() -> Check(verdict = Verdict.SUSPECT, title = t("Număr invalid"), body = t("Introdu un număr de telefon valid."))
                v?.malicious == true -> Check(verdict = Verdict.DANGER, title = t("⚠️ Număr raportat ca scam"), body = t("Numărul %s e în baza de amenințări CYBER3.AI (scam / fraudă). Nu răspunde, nu suna înapoi, nu trimite bani.").format(norm))
                else -> Check(verdict = Verdict.SAFE, title = t("✓ Nu e în baza de amenințări"), body = t("%s nu apare ca scam. Dacă tu știi că e o înșelăciune, raportează-l.").format(norm),
                    reportType = "phone", reportValue = norm)
            }
        }
    }
    fun reportNum() = report({ num }, { num = it })

    var breachInput by mutableStateOf("")
    var breach by mutableStateOf(Check())
        private set

    fun checkBreach() {
        val email = breachInput.trim()
        if (email.isBlank()) return
        breach = Check(verdict = Verdict.NONE, title = "…")
        scope.launch { breach = breachLookup(email) }
    }
    private suspend fun breachLookup(email: String): Check {
        // The email is URL-encoded so characters like '+' or '&' survive the query; a null
        // response means no connection.
        val r = edge.get("/v1/breach?email=" + URLEncoder.encode(email, "UTF-8"))
            ?: return Check(verdict = Verdict.SUSPECT, title = t("Fără conexiune"), body = t("Nu am putut verifica acum. Reîncearcă."))
        return try {
            val j = JSONObject(r.second)
            when {
                j.optString("error") == "not_configured" -> Check(verdict = Verdict.SUSPECT, title = t("Serviciu în curând"), body = t("Monitorizarea scurgerilor se activează foarte curând."))
                j.optString("error") == "bad_email" -> Check(verdict = Verdict.SUSPECT, title = t("Email invalid"), body = t("Introdu o adresă de email validă."))
                // The specific error codes must be tested before this catch-all, or they would
                // never match.
                j.has("error") -> Check(verdict = Verdict.SUSPECT, title = t("Fără conexiune"), body = t("Nu am putut verifica acum. Reîncearcă."))
                j.optBoolean("found", false) -> {
                    val n = j.optInt("count")
                    val arr = j.optJSONArray("breaches")
                    // Lists at most 10 breaches; an entry that is not an object is shown as its
                    // raw string.
                    val names = if (arr != null) (0 until minOf(arr.length(), 10)).joinToString("\n") {
                        val b = arr.optJSONObject(it) ?: return@joinToString arr.optString(it)
                        "• ${b.optString("name")} (${b.optString("date")})"
                    } else ""
                    Check(verdict = Verdict.DANGER, title = t("⚠️ Email găsit în scurgeri"),
                        body = t("Acest email apare în %d breșe. Schimbă parolele afectate și pornește autentificarea în 2 pași.").format(n) + if (names.isNotEmpty()) "\n\n$names" else "")
                }
                else -> Check(verdict = Verdict.SAFE, title = t("✓ Email curat"), body = t("Nu am găsit emailul în breșe cunoscute. Tot e bine să folosești parole unice."))
            }
        } catch (e: Throwable) {
            // Unparseable JSON is reported the same way as no connection.
            Check(verdict = Verdict.SUSPECT, title = t("Fără conexiune"), body = t("Nu am putut verifica acum. Reîncearcă."))
        }
    }

    var monitorInput by mutableStateOf("")
    var monitored by mutableStateOf(listOf<Pair<String, Int>>())
        private set

}
