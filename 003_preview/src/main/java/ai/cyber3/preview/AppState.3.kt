package ai.cyber3.preview

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppState(ctx: Context) {
    /**
     * Main dispatcher keeps these state writes on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    var ready by mutableStateOf(false); private set
    var status by mutableStateOf("Se pornește protecția…"); private set
    var indicatorCount by mutableStateOf(0); private set
    var screen by mutableStateOf(Screen.MAIN)
    var isoState by mutableStateOf(HostIsolation.State(false, ""))
    var scamInput by mutableStateOf("")
    var malwareInput by mutableStateOf("")
    var scam by mutableStateOf(Check()); private set
    var malware by mutableStateOf(Check()); private set

    private val pc = PcScan(ctx)
    var pcScanning by mutableStateOf(false); private set
    var pcProgress by mutableStateOf(0f); private set
    var pcLabel by mutableStateOf(""); private set
    var pcResult by mutableStateOf<PcResult?>(null); private set

    /** Rulează scanarea PC-ului în background. */
    fun startPcScan() {
        // Ignores a second start while a scan is running, and any start before ready is true.
        if (pcScanning || !ready) return
        pcScanning = true
        pcProgress = 0f
        pcLabel = t("Pornesc scanarea…")
        pcResult = null
        scope.launch {
            try {
                // ensureActive lets the scan stop once the scope is cancelled; the second lambda
                // feeds progress and label.
                pcResult = pc.run({ ensureActive() }) { p, l ->
                    pcProgress = p; pcLabel = l
                }
                // Rezultatul scanării PC-ului se raportează la Centrul SOC.
                pcResult?.let { r -> socScanReport(r) }
                // Malware găsit pe un host neizolat: cerem izolarea și anunțăm agentul SOC.
                pcResult?.let { r ->
                    if (r.malwareFound > 0 && !HostIsolation.state().isolated) {
                        HostIsolation.requestIsolate()
                        // runCatching keeps a failed SOC send from replacing the finished scan
                        // result with the error result below.
                        runCatching { SocAgent.send("host_isolate_cyber3_ioc", JSONObject().put("malware_found", r.malwareFound)) }
                    }
                }
            } catch (e: Throwable) {
                // Scanarea a eșuat — afișăm motivul în rezultat.
                pcResult = PcResult(0, emptyList(), 0, 0,
                    t("Scanarea nu s-a putut finaliza. Reîncearcă. Detaliu: ") + (e.message ?: e.toString()))
            } finally {
                // Runs on success and failure alike, so a later start is never blocked; pcProgress
                // keeps its last value.
                pcScanning = false; pcLabel = ""
            }
        }
    }

    // ── Scanare rețea ─────────────────────────────────────────
    private val keyFile = File(ctx.filesDir, "cybergate_key.txt")
    /** Cheia folosită la scanarea rețelei; se salvează în [keyFile]. */
    var c3key by mutableStateOf("")
    /**
     * Stores the trimmed key; if writing the file fails, the key stays in memory only.
     */
    fun saveKey(k: String) { c3key = k.trim(); runCatching { keyFile.parentFile?.mkdirs(); keyFile.writeText(c3key) } }

    var netScanning by mutableStateOf(false); private set
    var netProgress by mutableStateOf(0f); private set
    var netLabel by mutableStateOf(""); private set
    var netResult by mutableStateOf<NetResult?>(null); private set

    /** Șterge rezultatul scanării rețelei, dacă nu rulează o scanare. */
    fun clearNetResult() { if (!netScanning) netResult = null }
}
