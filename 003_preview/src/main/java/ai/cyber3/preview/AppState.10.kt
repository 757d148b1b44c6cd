package ai.cyber3.preview

import ai.cyber3.engine.IndicatorType
import ai.cyber3.engine.ThreatEngine
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.TrayIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Logica partajată: motorul de amenințări + verificarea + AI + SOC.

class AppState {
    /**
     * SupervisorJob keeps one failed scan or update job from cancelling the other jobs in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val engine: ThreatEngine = defaultEngine()

    private var tray: TrayIcon? = null

    var updAuto by mutableStateOf(false);   private set
    var updBusy by mutableStateOf(false);   private set
    var updMsg  by mutableStateOf("");      private set

    fun enableAutoUpdate() {
        // Ignores repeat taps while an activation is running. The flag is cleared only after both
        // calls return.
        if (updBusy) return
        updBusy = true
        updMsg = t("Confirmă ca administrator (o singură dată) — după asta actualizările se fac singure.")
        scope.launch {
            val errMsg = withContext(Dispatchers.IO) { autoUpdateError() } // null = fără eroare
            // Runs only after the error probe. Success is reported only when the probe found no
            // error and activation returned true.
            val ok = withContext(Dispatchers.IO) { activateAutoUpdate() }
            updAuto = ok
            updMsg = when {
                errMsg == null && ok -> t("Actualizarea automată e activă.")
                else -> String.format(t("Nu s-a activat (%s)."), errMsg ?: "task")
            }
            updBusy = false
        }
    }

    /** Notificare de sistem (tray) — în modul VZ, doar dacă notificările sunt pornite în setări. */
    fun notify(title: String, msg: String) {
        if (IS_VZ && !VzPrefs.notify) return
        // With no tray icon this does nothing, and display failures are swallowed.
        runCatching { tray?.displayMessage(title, msg, TrayIcon.MessageType.INFO) }
    }

    fun scanScam() = check(scamInput, true) { scam = it }
    fun scanMalware() = check(malwareInput, false) { malware = it }
    fun reportScam() = report({ scam }) { scam = it }
    fun reportMalware() = report({ malware }) { malware = it }

    private fun check(text: String, scanning: Boolean, set: (Check) -> Unit) {
        // A blank input or an engine that is not ready leaves the previous result unchanged.
        if (text.isBlank() || !ready) return
        set(Check(Verdict.NONE, "…", ""))
        scope.launch {
            val inds = extract(text)
            var threat: String? = null
            // An engine failure counts as no match, and the text heuristics below still run.
            try {
                // Stops at the first malicious indicator, so only that one is named as the threat.
                for ((t, v) in inds) {
                    val r = engine.check(t, v)
                    if (r.malicious) { threat = r.normalized; break }
                }
            } catch (_: Throwable) { /* căutarea locală nu blochează verificarea */ }

            val reasons = ArrayList<String>()
            val tags = ArrayList<String>()
            if (threat != null) { reasons.add(t("Acest element e în baza de amenințări CYBER3.AI.")); tags.add("known_threat") }
            val low = text.lowercase()
            urgency.firstOrNull { low.contains(it) }?.let {
                reasons.add(String.format(t("Mesajul folosește presiune/urgență („%s”)."), it)); tags.add("urgency")
            }
            if (payment.any { low.contains(it) }) { reasons.add(t("Mesajul cere bani sau date de plată.")); tags.add("payment_request") }
            inds.forEach { (ty, v) ->
                if (ty == IndicatorType.DOMAIN) {
                    // A domain with no dot gives an empty TLD.
                    val tld = v.substringAfterLast('.', "")
                    if (tld in riskyTld) { reasons.add(String.format(t("Extensia „.%s” e folosită des în escrocherii."), tld)); tags.add("risky_tld:$tld") }
                }
            }
            // Two heuristic reasons are enough for DANGER without a known threat. For example,
            // urgency plus a payment request is DANGER, while urgency alone is SUSPECT.
            val verdict = if (threat != null || reasons.size >= 2) Verdict.DANGER
                          else if (reasons.isNotEmpty()) Verdict.SUSPECT else Verdict.SAFE
            val contentForAi = threat ?: inds.firstOrNull()?.second
            // A known threat already has a match, so no report target is offered.
            val reportFor = if (threat != null) null else inds.firstOrNull()
            val bullets = reasons.joinToString("\n") { "•  $it" }

            val r = when (verdict) {
                Verdict.DANGER -> Check(
                    Verdict.DANGER,
                    t("⚠️ PERICOL DETECTAT"),
                    (if (threat != null) String.format(t("Element periculos: %s. NU da click și NU trimite date."), threat)
                     else t("Mesaj cu semne clare de înșelăciune.")) + (if (bullets.isNotEmpty()) "\n\n$bullets" else ""),
                    null, contentForAi != null,
                    reportType = reportFor?.let { typeStr(it.first) },
                    reportValue = reportFor?.second,
                )
                Verdict.SUSPECT -> Check(
                    Verdict.SUSPECT,
                    t("⚠️ Suspect — fii atent"),
                    "${t("Am găsit semne suspecte:")}\n\n$bullets",
                    null, contentForAi != null,
                    reportType = reportFor?.let { typeStr(it.first) },
                    reportValue = reportFor?.second,
                )
                else -> if (inds.isEmpty()) Check(
                        Verdict.SAFE,
                        t("Niciun link de verificat"),
                        t("Textul nu conține linkuri sau domenii."),
                    )
                    else Check(
                        Verdict.SAFE,
                        t("✓ Pare sigur"),
                        String.format(t("Verificat: %d element(e). Niciunul nu e în baza de amenințări."), inds.size),
                    )
            }
            set(r)
            // SOC: incidentele de tip pericol se trimit spre analiză
            if (verdict == Verdict.DANGER)
                SocAgent.send("threat", JSONObject().put("indicator", threat ?: contentForAi ?: "").put("verdict", "danger"))
            // The verdict is shown first, then replaced with a copy that carries the explanation.
            if ((verdict == Verdict.DANGER || verdict == Verdict.SUSPECT) && contentForAi != null) {
                set(r.copy(explanation = explain(contentForAi, tags), explaining = false))
            }
        }
    }

    private fun report(get: () -> Check, set: (Check) -> Unit) {
        val c = get(); val rt = c.reportType ?: return; val rv = c.reportValue ?: return
        if (c.reported) return
        set(c.copy(reported = true))
        scope.launch { submitReport(rt, rv, this@AppState, set, get) }
    }
}
