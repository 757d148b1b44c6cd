/*
 * Holds the observable UI state of a desktop security app and runs all of its background work on
 * one Main-dispatched coroutine scope whose SupervisorJob keeps a failed child from cancelling the
 * others. Each user action sets busy or placeholder state at once. It then launches a coroutine
 * that does blocking work with withContext(Dispatchers.IO) and writes the result back on Main. The
 * init block starts the long-running loops: engine sync, which flips `ready` and so gates checks
 * and scans; breach polling of monitored emails; update checks; account sync; a VPN watcher; tray
 * setup with auto-scan; and SOC polling. Monitored emails live in a JSON file that maps each
 * address to its last known breach count. Text checks combine engine lookups with the keyword and
 * TLD lists at the end of the file.
 */
package ai.cyber3.preview

import ai.cyber3.engine.IndicatorType
import ai.cyber3.engine.ThreatEngine
import ai.cyber3.preview.Vpn.Status.*
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Color
import java.awt.MenuItem
import java.awt.MouseInfo
import java.awt.Point
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructing an instance starts every loop in init, and these run for as long as the scope
 * lives, so one instance per app is expected.
 */
class AppState {
    /**
     * Main dispatching means every property write after a withContext(Dispatchers.IO) lands back
     * on the UI thread, and SupervisorJob keeps one crashed loop from stopping the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val edge = JvmEdgeApi(serverUrl("https://threat-edge.example"))
    /**
     * Bundled indicators load at construction, but checks still wait for `ready`, which only the
     * successful engine.sync() in init sets.
     */
    internal val engine = ThreatEngine(edge).also { it.loadBundledIndicators(javaClass) }
    private val net = NetScan()

    /**
     * Stays false if engine.sync() throws; checkNumber, the text checks, startPcScan and the
     * auto-scan loop all wait on it or return early.
     */
    var ready by mutableStateOf(false)
        private set
    var status by mutableStateOf("Se încarcă protecția…")
        private set
    var indicatorCount by mutableStateOf(0)
        private set

    var screen by mutableStateOf(Screen.HOME)
    /**
     * Refreshed by the SOC loop in init every 30 s from HostIsolation.state().
     */
    var isoState by mutableStateOf(HostIsolation.state())

    var scamInput by mutableStateOf("")
    var malwareInput by mutableStateOf("")
    /**
     * A Check with verdict NONE and title "…" marks a check in progress; the finished result
     * replaces it.
     */
    var scam by mutableStateOf(Check())
    var malware by mutableStateOf(Check())

    private val pc = PcScan()
    var pcScanning by mutableStateOf(false)
    /**
     * Goes from 0f upward as the progress callback of pc.run reports values.
     */
    var pcProgress by mutableStateOf(0f)
    var pcLabel by mutableStateOf("")
    var pcResult by mutableStateOf<PcResult?>(null)

    private val keyFile = Brand.keyFile
    /**
     * Cheia folosită la scanarea rețelei; se salvează în [keyFile].
     * A missing or unreadable key file gives an empty key.
     */
    var c3key by mutableStateOf(runCatching { keyFile.readText().trim() }.getOrElse { "" })
    var netScanning by mutableStateOf(false)
    var netProgress by mutableStateOf(0f)
    var netLabel by mutableStateOf("")
    var netResult by mutableStateOf<NetResult?>(null)
    var numInput by mutableStateOf("")          // număr de telefon
    var num by mutableStateOf(Check())
    var breachInput by mutableStateOf("")       // adresă de email
    var breach by mutableStateOf(Check())

    // ── Cont & avertismente scurgeri ──
    var pwdInput by mutableStateOf("")
    var pwd by mutableStateOf(Check())

    val appVersion = Updater.current()

    /** Rulează scanarea PC-ului în background. */
    fun startPcScan() {
        // A second start while a scan runs, or before the engine is ready, is ignored instead of
        // queued.
        if (pcScanning || !ready) return
        pcScanning = true
        pcProgress = 0f
        pcLabel = t("Pornesc scanarea…")
        pcResult = null
        scope.launch {
            try {
                // ensureActive lets the scan stop once the scope is cancelled; the second lambda
                // feeds progress and label.
                // Progresul vine din firele scanării; starea se scrie pe Main.
                pcResult = pc.run({ ensureActive(); isHashMalicious(it) }) { p, l ->
                    scope.launch { pcProgress = p; pcLabel = l }
                }
                // Rezultatul scanării PC-ului se raportează la Centrul SOC.
                pcResult?.let { r -> socScanReport(r) }
                // Malware găsit pe un host neizolat: cerem izolarea și anunțăm agentul SOC.
                pcResult?.let { r ->
                    if (r.malwareFound > 0 && !HostIsolation.state().isolated) {
                        // Isolation is requested only once malware is found and the host is not
                        // already isolated, so repeated scans don't repeat the request.
                        HostIsolation.requestIsolate()
                        // Wrapped in runCatching so a failed SOC send cannot fall into the catch
                        // below and replace the real scan result with an error message.
                        runCatching { SocAgent.send("host_isolate_cyber3_ioc", JSONObject().put("malware_found", r.malwareFound)) }
                    }
                }
            } catch (e: Throwable) {
                // Scanarea a eșuat — afișăm motivul în rezultat.
                pcResult = PcResult(0, emptyList(), 0, 0,
                    t("Scanarea nu s-a putut finaliza. Reîncearcă. Detaliu: ") + (e.message ?: e.toString()))
            } finally {
                // Runs on success, failure and cancellation alike, so the scanning flag is always
                // released and a new scan can start.
                pcScanning = false; pcLabel = ""
            }
        }
    }

    // ── Scanare rețea ─────────────────────────────────────────
    fun saveKey(k: String) { c3key = k.trim(); runCatching { keyFile.parentFile?.mkdirs(); keyFile.writeText(c3key) } }


    /** Șterge rezultatul scanării rețelei, dacă nu rulează o scanare. */
    fun clearNetResult() { if (!netScanning) netResult = null }

    /**
     * Same pattern as startPcScan: a running scan blocks a new one, and the flag is cleared in
     * finally.
     */
    fun startNetScan() {
        if (netScanning) return
        netScanning = true; netProgress = 0f; netLabel = t("Pornesc scanarea rețelei…"); netResult = null
        scope.launch {
            try {
                // Progress is posted back through scope.launch; a result carrying a scanId
                // triggers a reload of the account scan list.
                netResult = net.run(Account.key()) { pr, lb -> scope.launch { netProgress = pr; netLabel = lb } }
                if (netResult?.scanId != null) refreshAccScans()
            } catch (e: Throwable) {
                // The error result has a null scanId, so no account scan refresh follows a
                // failure.
                netResult = NetResult(0, 0, emptyList(), t("Scanarea nu s-a putut finaliza. Reîncearcă. Detaliu: ") + (e.message ?: e.toString()), null)
            } finally { netScanning = false; netLabel = "" }
        }
    }

    /**
     * The input is read once before launching, so edits made while the lookup runs don't change
     * which number is checked.
     */
    fun checkNumber() {
        val raw = numInput
        if (raw.isBlank() || !ready) return
        num = Check(verdict = Verdict.NONE, title = "…")
        scope.launch {
            // Any exception from the engine becomes null, which leaves `norm` empty and so shows
            // the same "invalid number" verdict as an unparsable input.
            val v = runCatching { engine.check(IndicatorType.PHONE, raw) }.getOrNull()
            val norm = v?.normalized ?: ""
            num = when {
                norm.isEmpty() -> Check(verdict = Verdict.SUSPECT, title = t("Număr invalid"), detail = t("Introdu un număr de telefon valid."))
                // Only this branch and the invalid one omit report fields; the SAFE branch carries
                // reportType "phone" and the normalized number so reportNum can submit it.
                v?.malicious == true -> Check(verdict = Verdict.DANGER, title = t("⚠️ Număr raportat ca scam"), detail = t("Numărul %s e în baza de amenințări CYBER3.AI (scam / fraudă). Nu răspunde, nu suna înapoi, nu trimite bani.").format(norm))
                else -> Check(verdict = Verdict.SAFE, title = t("✓ Nu e în baza de amenințări"), detail = t("%s nu apare ca scam. Dacă tu știi că e o înșelăciune, raportează-l.").format(norm),
                    reportType = "phone", reportValue = norm)
            }
        }
    }
    /**
     * Passes a getter and a setter instead of the Check itself, so report() reads the current
     * `num` and writes the reported flag back to it.
     */
    fun reportNum() = report({ num }, { num = it })

    fun checkBreach() {
        val email = breachInput.trim()
        // Unlike checkNumber this does not wait for `ready`, since it goes to the server and not
        // to the local engine.
        if (email.isBlank()) return
        breach = Check(verdict = Verdict.NONE, title = "…")
        scope.launch { breach = breachLookup(email) }
    }
    /**
     * edge.get yields a nullable pair whose second element is the response body; a null (no
     * response) maps straight to the "no connection" verdict.
     */
    private suspend fun breachLookup(email: String): Check {
        val r = edge.get("/v1/breach?email=" + URLEncoder.encode(email, "UTF-8"))
            ?: return Check(verdict = Verdict.SUSPECT, title = t("Fără conexiune"), detail = t("Nu am putut verifica acum. Reîncearcă."))
        return try {
            val j = JSONObject(r.second)
            // The order matters: the two known error codes are matched first, any other error then
            // falls to "no connection", and only an error-free body is read for "found".
            when {
                j.optString("error") == "not_configured" -> Check(verdict = Verdict.SUSPECT, title = t("Serviciu în curând"), detail = t("Monitorizarea scurgerilor se activează foarte curând."))
                j.optString("error") == "bad_email" -> Check(verdict = Verdict.SUSPECT, title = t("Email invalid"), detail = t("Introdu o adresă de email validă."))
                j.has("error") -> Check(verdict = Verdict.SUSPECT, title = t("Fără conexiune"), detail = t("Nu am putut verifica acum. Reîncearcă."))
                j.optBoolean("found", false) -> {
                    val n = j.optInt("count")
                    val arr = j.optJSONArray("breaches")
                    // At most 10 breaches are listed; with 14 in the array the first 10 show,
                    // while the count in the message still comes from the "count" field.
                    val names = if (arr != null) (0 until minOf(arr.length(), 10)).joinToString("\n") {
                        // An array entry that is not an object is shown as its plain string value.
                        val b = arr.optJSONObject(it) ?: return@joinToString arr.optString(it)
                        "• ${b.optString("name")} (${b.optString("date")})"
                    } else ""
                    // The breach list is appended after a blank line only when at least one name
                    // was built.
                    Check(verdict = Verdict.DANGER, title = t("⚠️ Email găsit în scurgeri"),
                        detail = t("Acest email apare în %d breșe. Schimbă parolele afectate și pornește autentificarea în 2 pași.").format(n) + if (names.isNotEmpty()) "\n\n$names" else "")
                }
                else -> Check(verdict = Verdict.SAFE, title = t("✓ Email curat"), detail = t("Nu am găsit emailul în breșe cunoscute. Tot e bine să folosești parole unice."))
            }
        } catch (e: Throwable) {
            // Malformed JSON lands here and is shown as "no connection" rather than as an error
            // detail.
            Check(verdict = Verdict.SUSPECT, title = t("Fără conexiune"), detail = t("Nu am putut verifica acum. Reîncearcă."))
        }
    }

    var monitorInput by mutableStateOf("")
    /**
     * Pairs of address and last known breach count, sorted by address; the list is rebuilt from
     * the file by refreshMonitor, never edited in place.
     */
    var monitored by mutableStateOf(listOf<Pair<String, Int>>())
        private set

    // Monitored addresses with their last known breach count (-1 = not yet known).
    private val monitorFile = File(Brand.syncFile.parentFile, "monitor.json")

    /**
     * Null means not loaded or logged out, as opposed to an empty list of devices.
     */
    var accDevices   by mutableStateOf<List<Account.Device>?>(null)
        private set

    /**
     * A missing or unparsable file yields an empty object; every mutation below reloads through
     * this before writing, so each write starts from the file's current content.
     */
    internal fun loadMon(): JSONObject =
        try {
            if (monitorFile.exists()) JSONObject(monitorFile.readText()) else JSONObject()
        } catch (e: Throwable) {
            JSONObject()
        }

    /**
     * Write failures are swallowed; since refreshMonitor reads the file back, a failed write
     * leaves the old list on screen.
     */
    internal fun saveMon(o: JSONObject) {
        runCatching { monitorFile.writeText(o.toString()) }
    }

    /**
     * A value that is not an int shows as -1, the same as "not yet known".
     */
    fun refreshMonitor() {
        val o = loadMon()
        monitored = o.keys().asSequence().map { it to o.optInt(it, -1) }.sortedBy { it.first }.toList()
    }

    fun addMonitor() {
        val e = monitorInput.trim().lowercase()
        if (e.isNotBlank() && e.contains("@")) {
            val o = loadMon()
            // An address already present keeps its stored count instead of being reset to -1.
            if (!o.has(e)) { o.put(e, -1); saveMon(o) }
            monitorInput = ""; refreshMonitor()
            // Mirror the address to the account mapping.
            Account.noteMonitor(e, false); syncAccountSoon()
            // The lookup reloads the file before storing its count, so monitors added or removed
            // while it ran are kept; a failed lookup leaves -1.
            scope.launch {
                val n = breachCount(e)
                if (n != null) { val oo = loadMon(); oo.put(e, n); saveMon(oo); refreshMonitor() }
            }
        }
    }
    /**
     * The key must match exactly, and addMonitor stores addresses lowercased, so callers pass
     * values taken from `monitored`.
     */
    fun removeMonitor(email: String) {
        val o = loadMon(); o.remove(email); saveMon(o); refreshMonitor()
        Account.noteMonitor(email, true); syncAccountSoon()
    }

    /**
     * Debounced account sync after monitor changes: a new change cancels the
     * pending one, the sync runs 1.5 s after the last change.
     */
    private var syncJob: Job? = null
    fun syncAccountSoon() {
        syncJob?.cancel()
        // Cancellation only takes effect during the delay; for changes at 0 s and at 1 s the first
        // job is cancelled and one sync runs at about 2.5 s.
        syncJob = scope.launch { delay(1500); syncAccount() }
    }

    /**
     * Pull the account mapping and merge it (remote wins): added monitors
     * appear and get their breach count, removed ones vanish. Also picks up
     * the VPN node and the language. Logged-out is a no-op.
     */
    suspend fun syncAccount() {
        if (!Account.loggedIn()) return
        // syncNow returns null on failure; then, if the session is gone, the account fields are
        // cleared, and either way the method returns without merging.
        val r = withContext(Dispatchers.IO) {
            // Before pulling, note local monitors missing from the sync file
            // as added, so they are not lost.
            val known = runCatching {
                // An unreadable sync file leaves `known` null, so every local monitor is noted as
                // added before the pull.
                JSONObject(Brand.syncFile.readText())
                    .optJSONObject("monitored")
            }.getOrNull()
            loadMon().keys().forEach { if (known?.has(it) != true) Account.noteMonitor(it, false) }
            Account.syncNow()
        } ?: run { if (!Account.loggedIn()) { accLogged = false; accEmail = "" }; return }
        val o2 = loadMon()
        var changed = false
        // Remote additions enter with -1 (count unknown), and remote deletions remove local
        // entries; `changed` tracks whether the file needs rewriting.
        r.monitoredAdd.forEach { if (!o2.has(it)) { o2.put(it, -1); changed = true } }
        r.monitoredDel.forEach { if (o2.has(it)) { o2.remove(it); changed = true } }
        if (changed) {
            saveMon(o2); refreshMonitor()
            // Runs syncAccountMonitor for every address in monitoredAdd, including ones already
            // present locally, but only when the merge changed something.
            r.monitoredAdd.forEach { e -> scope.launch { syncAccountMonitor(e) } }
        }
        // Writes the backing state directly, not the vpnNode setter, so a value pulled from the
        // account is not noted back and does not schedule another sync.
        r.vpnNode?.let { if (it != vpnNodeState) vpnNodeState = it }
        // A language is applied only if it is in SUPPORTED and differs from the current LANG.
        r.lang?.let { l ->
            if (l in SUPPORTED && l != LANG) setLang(l)
        }
    }

    /** Load the account's device list. */
    fun refreshDevices() {
        // Logged out clears the list without any network call.
        if (!Account.loggedIn()) { accDevices = null; return }
        scope.launch {
            // loadDevices runs on IO; its result, including null, replaces the previous list.
            accDevices = withContext(Dispatchers.IO) { loadDevices() }
            // The session may have ended meanwhile: show the signed-out state.
            if (!Account.loggedIn()) { accLogged = false; accEmail = "" }
        }
    }

    fun revokeDevice(id: String) {
        scope.launch {
            // Fully qualified so the call reaches the package-level function and not this member
            // of the same name and signature, which would recurse.
            withContext(Dispatchers.IO) { ai.cyber3.preview.revokeDevice(id) }
            // Reloads the list after the revoke so the removed device disappears.
            refreshDevices()
        }
    }

    /** Number of known breaches for [email], or null when the lookup fails. */
    internal suspend fun breachCount(email: String): Int? {
        // Returns null when there is no response, the body has an "error" key, or parsing fails; a
        // body without "count" gives 0.
        val r = edge.get("/v1/breach?email=" + URLEncoder.encode(email, "UTF-8")) ?: return null
        return try {
            val o = JSONObject(r.second)
            if (o.has("error")) null else o.optInt("count", 0)
        } catch (e: Throwable) {
            null
        }
    }

    // Password check.
    fun checkPwd() {
        // Only sets the placeholder here; checkPassword(p) is left to produce the final `pwd`
        // value.
        val p = pwdInput; if (p.isBlank()) return; pwd = Check(Verdict.NONE, "…")
        scope.launch { checkPassword(p) }
    }
    // ── Backup ──
    var backupConfig by mutableStateOf(loadBackupConfig())
        private set

    var backupSource by mutableStateOf("")

    var backupHistory by mutableStateOf<List<BackupEntry>>(emptyList())
        private set

    var backupBusy by mutableStateOf(false)
        private set

    var backupStatus by mutableStateOf<String?>(null)

    var backupOk by mutableStateOf(false)
        private set

    /**
     * History always lists the current destination, so it is reloaded whenever the destination
     * changes.
     */
    fun refreshBackups() { backupHistory = listBackups(backupConfig.destination) }

    fun pickBackupSource() { pickFileOrFolder()?.let { backupSource = it } }

    fun pickBackupDestination() {
        // A cancelled picker returns null and leaves the config untouched.
        pickDestinationFolder()?.let {
            backupConfig = backupConfig.copy(destination = it)
            saveBackupConfig(backupConfig)
            refreshBackups()
        }
    }

    fun setBackupRetention(n: Int) {
        // Retention is clamped to 1..99, so 0 is stored as 1 and 150 as 99.
        backupConfig = backupConfig.copy(retention = n.coerceIn(1, 99))
        saveBackupConfig(backupConfig)
    }

    fun runBackupNow() {
        val src = backupSource
        // The source is read before launching; a blank source or a running backup makes the call a
        // no-op.
        if (src.isBlank() || backupBusy) return
        backupBusy = true; backupOk = false
        backupStatus = t("Pornesc backup-ul…")
        scope.launch {
            // The call with a source argument runs the actual backup on IO and returns a result
            // with a message and an ok flag.
            val r = withContext(Dispatchers.IO) { runBackupNow(src) }
            backupStatus = r.message; backupOk = r.ok
            backupBusy = false
            // History is reloaded after every run, successful or not.
            refreshBackups()
        }
    }

    // ── SOC organizațional ──
    var socEnrolled by mutableStateOf(SocAgent.isEnrolled())

    var socOrg by mutableStateOf(SocAgent.org())

    var socCode by mutableStateOf("")

    var socBusy by mutableStateOf(false)
        private set

    var socStatus by mutableStateOf<String?>(null)
        private set

    fun enrollSoc() {
        val code = socCode.trim()
        if (code.isBlank() || socBusy) return
        socBusy = true
        socStatus = t("Se activează…")
        scope.launch {
            // enrollSocOrg returns the organization name on success; null or blank is treated as a
            // bad code or no connection.
            val org = withContext(Dispatchers.IO) { enrollSocOrg(code) }
            if (!org.isNullOrBlank()) {
                socEnrolled = true; socOrg = org; socCode = ""
                socStatus = "${t("Conectat la SOC: ")}$org"
                // A heartbeat is sent right after enrolling, without waiting for the 15-minute
                // loop.
                SocAgent.heartbeat()
            } else {
                socStatus = t("Cod invalid sau fără conexiune. Verifică codul de la organizația ta.")
            }
            // Cleared in both branches so a failed code can be retried.
            socBusy = false
        }
    }

    fun disconnectSoc() {
        // Runs synchronously on the caller's thread and updates the state without waiting on any
        // network result.
        SocAgent.disconnect()
        socEnrolled = false; socOrg = ""
        socStatus = t("Deconectat — protecție personală.")
    }

    /** Trimite către SOC un rezumat al scanării (scor, malware, număr de probleme). */
    fun socScanReport(r: PcResult) {
        SocAgent.send(
            "pc_scan",
            JSONObject().put("score", r.score).put("malware_found", r.malwareFound).put("issues", r.issues.size)
        )
    }

    // ── VPN ──
    var vpnStatus by mutableStateOf(Vpn.Status.DOWN)
        private set

    var vpnDetail by mutableStateOf("")
        private set

    var vpnMe by mutableStateOf<Vpn.Me?>(null)
        private set

    var vpnNodes by mutableStateOf<List<String>>(emptyList())
        private set

    private var vpnNodeState by mutableStateOf("")
    /**
     * Setting the same node again does nothing; a real change is noted on the account and triggers
     * the debounced sync.
     */
    var vpnNode: String
        get() = vpnNodeState
        set(v) { if (v != vpnNodeState) { vpnNodeState = v; Account.noteField("vpn_node", v); syncAccountSoon() } }

    /**
     * Shared by connect, disconnect and setup, so at most one of them runs at a time.
     */
    var vpnBusy by mutableStateOf(false)
        private set

    var vpnSetupLabel by mutableStateOf("")

    /**
     * A null result keeps the previous vpnMe instead of clearing it.
     */
    fun refreshVpnMe() { scope.launch { withContext(Dispatchers.IO) { loadVpnMe() }?.let { vpnMe = it } } }
    fun refreshVpnNodes() { scope.launch { vpnNodes = withContext(Dispatchers.IO) { loadVpnNodes() } } }

    // ════════════════════════════════════════════════════════════════════
    // VPN — actiuni
    // ════════════════════════════════════════════════════════════════════

    private var vpnTickN = 0
    // momentul ultimei reconectari automate (anti reconnect-storm)
    private var lastAutoReconnect: Long = 0

    fun vpnConnect() {
        if (vpnBusy) return
        // When setup is missing the status switches to SETUP_REQUIRED without taking the busy
        // flag.
        if (Vpn.setupNeeded()) { vpnStatus = SETUP_REQUIRED; return }
        vpnBusy = true; vpnStatus = CONNECTING; vpnDetail = ""
        scope.launch {
            // vpnConnectError returns null on success, or a code string; unknown codes are shown
            // verbatim as the detail.
            val err = withContext(Dispatchers.IO) { vpnConnectError() }
            if (err != null) {
                when (err) {
                    "cap_reached" -> { vpnStatus = CAP_REACHED; vpnDetail = "" }
                    "windows_only" -> { vpnStatus = ERROR; vpnDetail = t("Tunelul VPN e disponibil doar pe Windows în această versiune.") }
                    "setup" -> vpnStatus = SETUP_REQUIRED
                    "tunnel_limit" -> { vpnStatus = ERROR; vpnDetail = t("Prea multe tuneluri active simultan pe acest abonament (max 10).") }
                    "other_tunnel" -> { vpnStatus = ERROR; vpnDetail = String.format(t("VPN-ul din aplicația %s e pornit pe acest calculator. Oprește-l acolo, apoi conectează-te aici."), Brand.otherName) }
                    else -> { vpnStatus = ERROR; vpnDetail = err }
                }
                // On an error the busy flag is released and the coroutine ends before any waiting
                // on the tunnel.
                refreshVpnMe(); vpnBusy = false; return@launch
            }
            // asteapta o stare a tunelului scrisa dupa t0 (cel mult ~45 s)
            val t0 = System.currentTimeMillis() / 1000
            var ok = false
            // Polls every 2 s while fewer than 45 s have passed, so about 22 reads of the tunnel
            // state at most.
            while (System.currentTimeMillis() / 1000 - t0 < 45) {
                delay(2000)
                val s = Vpn.tunnelState()
                // Only a state stamped at or after t0 counts, so an older state left from a
                // previous session cannot end the wait; a "wireguard_missing" detail maps to
                // SETUP_REQUIRED, other failures to ERROR.
                if (s.ts >= t0) { ok = true; if (s.up) { vpnStatus = UP; vpnMeFails = 0 } else { vpnStatus = if (s.detail == "wireguard_missing") SETUP_REQUIRED else ERROR; vpnDetail = s.detail }; break }
            }
            // No fresh state within the window is reported as an unresponsive guardian.
            if (!ok) { vpnStatus = ERROR; vpnDetail = String.format(t("Gardianul %s nu răspunde — reia configurarea VPN."), Brand.name) }
            refreshVpnMe()
            vpnBusy = false
        }
    }

    /**
     * After up to 30 s of polling the status becomes DOWN whether or not a down state was seen.
     */
    fun vpnDisconnect() {
        if (vpnBusy) return
        vpnBusy = true; vpnStatus = DISCONNECTING
        scope.launch {
            withContext(Dispatchers.IO) { disconnectVpn() }
            // asteapta o stare a tunelului scrisa dupa t0 si cazuta (cel mult ~30 s)
            val t0 = System.currentTimeMillis() / 1000
            while (System.currentTimeMillis() / 1000 - t0 < 30) {
                delay(2000)
                val s = Vpn.tunnelState()
                // Stops early only on a state written after the request that also reports the
                // tunnel down.
                if (s.ts >= t0 && !s.up) break
            }
            vpnStatus = DOWN; vpnDetail = ""; vpnBusy = false
        }
    }

    /**
     * Acts only on an UP tunnel with nothing else running.
     */
    fun vpnReconnectIfUp() {
        if (vpnStatus != UP || vpnBusy) return
        // vpnDisconnect sets vpnBusy before it launches, so the loop below really waits for the
        // disconnect to finish.
        vpnDisconnect()
        scope.launch {
            // Without this wait vpnConnect would see vpnBusy still set and return at once.
            while (vpnBusy) delay(300)
            vpnConnect()
        }
    }

    /**
     * On success it moves straight into vpnConnect; otherwise it stays in SETUP_REQUIRED with the
     * error, or a generic retry message.
     */
    fun vpnRunSetup() {
        if (vpnBusy) return
        vpnBusy = true; vpnSetupLabel = t("Pregătesc componenta VPN…")
        scope.launch {
            val err = withContext(Dispatchers.IO) { runVpnSetup() }
            vpnSetupLabel = ""; vpnBusy = false
            // The setup is trusted only if it returned no error and Vpn.setupNeeded() now reports
            // false.
            if (err == null && !Vpn.setupNeeded()) { vpnStatus = DOWN; vpnConnect() }
            else { vpnStatus = SETUP_REQUIRED; vpnDetail = err ?: t("Configurarea nu s-a terminat. Reîncearcă.") }
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // watcher VPN local
    // ════════════════════════════════════════════════════════════════════

    private var vpnMeFails = 0
    /**
     * Called every 30 s from init, where any exception is swallowed so the watcher keeps running.
     */
    private suspend fun vpnWatchTick() {
        // (1) starea tunelului
        val s = Vpn.tunnelState()
        // handshake invechit → reconnect singur, cu o notificare, dar NUMAI
        // daca nu reconectam deja. Plafon 3 min intre doua incercari.
        if (s.up && s.hs > 150 && !vpnBusy && vpnStatus != CONNECTING
            && System.currentTimeMillis() - lastAutoReconnect > 180_000) {
            // Stamped before reconnecting; with the 180,000 ms cap, a stale handshake found at
            // time T can trigger the next automatic reconnect no earlier than T plus 3 minutes.
            lastAutoReconnect = System.currentTimeMillis()
            notify(Brand.name, t("Conexiunea VPN s-a întrerupt. Reconectează."))
            vpnStatus = UP             // vpnReconnectIfUp cere starea UP
            vpnReconnectIfUp()
            return
        }
        if (s.up) {
            // A tunnel seen up while the status says DOWN or ERROR brings the status back to UP.
            if (vpnStatus in setOf(DOWN, ERROR)) vpnStatus = UP
        }
        // While busy, the running connect or disconnect owns the status, so a down tunnel is not
        // reported here.
        if (!s.up && vpnStatus == UP && !vpnBusy) {
            // tunelul a cazut
            vpnStatus = DOWN; vpnDetail = ""
        }

        // (2) datele contului se cer doar cand tunelul e activ, plafonul e
        // atins, ecranul VPN e deschis sau la fiecare al 10-lea tick
        val needMe = vpnStatus == UP
            || vpnStatus == CAP_REACHED
            || screen == Screen.VPN
            || vpnTickN % 10 == 0
        // Incremented after the test, so the first tick fetches account data; with 30 s ticks an
        // idle DOWN status fetches about every 5 minutes.
        vpnTickN++
        if (!needMe) return

        // (3) datele contului
        val me = withContext(Dispatchers.IO) { vpnWatchMe() }
        // Failures are counted only while UP, since only then do they lead to a forced disconnect.
        if (me != null) { vpnMe = me; vpnMeFails = 0 } else if (vpnStatus == UP) vpnMeFails++

        // (4) cont gratuit cu plafon atins (sau datele contului lipsesc de 2
        // ori): se reverifica dupa 8 s
        val freeTier = me?.premium != true
        // freeTier is also true when `me` is null, so two failed fetches in a row while UP
        // disconnect the tunnel just as a capped free account does.
        if (vpnStatus == UP && freeTier && (me?.capped == true || vpnMeFails >= 2)) {
            withContext(Dispatchers.IO) { vpnWatchDisconnect() }
            // Waits 8 s after disconnecting before asking again, so the re-check reflects the
            // dropped tunnel.
            delay(8_000)
            val me2 = withContext(Dispatchers.IO) { vpnWatchAfter() }
            if (me2 != null) vpnMe = me2
            vpnMeFails = 0
            // Either the first or the second reading showing the cap is enough for CAP_REACHED;
            // otherwise the drop is reported as a plain disconnect.
            if (me2?.capped == true || me?.capped == true) {
                vpnStatus = CAP_REACHED
                notify(if (IS_VZ) Brand.name else "CYBER3 VPN",
                    t("Ai atins plafonul gratuit de 300 MB/zi. Treci la Nelimitat pentru trafic fără limită."))
            } else {
                vpnStatus = DOWN; vpnDetail = t("Conexiunea VPN s-a întrerupt. Reconectează.")
            }
        }
        // CAP_REACHED is left only when fresh data shows a free account that is no longer capped.
        if (vpnStatus == CAP_REACHED && me != null && !me.capped && !me.premium) {
            // plafonul nu mai e atins → iesi din CAP_REACHED
            vpnStatus = DOWN
        }
    }

    /**
     * Invoked from the tray's open item and from the tray icon's own action.
     */
    var onRestore: (() -> Unit)? = null

    var onExit: (() -> Unit)? = null

    // ── Tray ──
    private var tray: TrayIcon? = null
    /**
     * Receives the pointer's screen coordinates when the custom tray menu is used instead of the
     * AWT popup.
     */
    var onTrayMenu: ((Int, Int) -> Unit)? = null

    // ---- Cont — autentificare cu cod pe email ----
    private val accEmailState = mutableStateOf(Account.email())
    /**
     * Seeded from Account at construction; the public properties below expose these states with
     * private setters.
     */
    private val accLoggedState = mutableStateOf(Account.loggedIn())
    /**
     * Starts from the cached scans so a list can show before the first network refresh.
     */
    private val accScansState = mutableStateOf<List<Account.ScanItem>?>(Account.cachedScans())
    private val accMsgState = mutableStateOf("")
    private val accBusyState = mutableStateOf(false)
    private val accCodeSentState = mutableStateOf(false)

    // ---- Cont ----
    var accEmail: String
        get() = accEmailState.value
        private set(v) { accEmailState.value = v }
    var accLogged: Boolean
        get() = accLoggedState.value
        private set(v) { accLoggedState.value = v }
    var accScans: List<Account.ScanItem>?
        get() = accScansState.value
        private set(v) { accScansState.value = v }
    var accMsg: String
        get() = accMsgState.value
        private set(v) { accMsgState.value = v }
    var accBusy: Boolean
        get() = accBusyState.value
        private set(v) { accBusyState.value = v }
    var accCodeSent: Boolean
        get() = accCodeSentState.value
        private set(v) { accCodeSentState.value = v }

    /** Cere codul de login pe emailul introdus. */
    fun accRequestCode(email: String) {
        if (accBusy) return
        accBusy = true; accMsg = ""
        scope.launch {
            // requestCode returns null on success or an error message, which is shown as is.
            val err = withContext(Dispatchers.IO) { Account.requestCode(email) }
            accBusy = false
            if (err == null) { accCodeSent = true; accMsg = t("Cod trimis — verifică emailul (și Spam).") }
            else accMsg = err
        }
    }
    /** Verifică codul primit pe email și conectează contul. */
    fun accVerify(email: String, code: String) {
        if (accBusy) return
        accBusy = true; accMsg = ""
        scope.launch {
            // verify follows the same contract: null means success, anything else is the message
            // to show.
            val err = withContext(Dispatchers.IO) { Account.verify(email, code) }
            accBusy = false
            if (err == null) {
                // The email is read back from Account after verification, not taken from the typed
                // argument.
                accLogged = true; accEmail = Account.email(); accCodeSent = false; accMsg = ""
                refreshVpnMe(); refreshAccScans(); refreshDevices()
                // Launched separately so linking the device does not delay the login notification.
                scope.launch { withContext(Dispatchers.IO) { linkAndRegisterDevice() } }
                notify(if (IS_VZ) "VPNZONE" else "CYBER3",
                       String.format(t("Conectat la contul %s"), accEmail))
            } else accMsg = err
        }
    }
    /**
     * Local account state is cleared after logoutAccount returns, whatever its outcome.
     */
    fun accLogout() {
        scope.launch {
            withContext(Dispatchers.IO) { logoutAccount() }
            accLogged = false; accEmail = ""; accScans = null; accDevices = null; accCodeSent = false; accMsg = ""
            refreshVpnMe()
        }
    }
    fun accCancelCode() { accCodeSent = false; accMsg = "" }
    /**
     * Logged out clears the list without a request.
     */
    fun refreshAccScans() {
        if (!Account.loggedIn()) { accScans = null; return }
        scope.launch {
            val r = withContext(Dispatchers.IO) { loadAccountScans() }
            // A null result while Account still reports a session only empties the list; the
            // account fields are cleared only when the session is gone too.
            if (r == null && !Account.loggedIn()) {   // sesiune expirată pe server → iese din cont
                accLogged = false; accEmail = ""
            }
            accScans = r
        }
    }

    private fun initTray() {
        try {
            // Without tray support the method returns and `tray` stays null, which makes notify a
            // no-op.
            if (!SystemTray.isSupported()) return
            // A solid 16 by 16 image serves as the icon and as the fallback when the custom art is
            // unavailable.
            val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB).also {
                val g = it.createGraphics(); g.color = Color(0xFF,0x00,0x00); g.fillRect(0,0,16,16); g.dispose()
            }
            val sz = SystemTray.getSystemTray().trayIconSize
            // The requested size is at least 16 even if the platform reports a smaller tray icon.
            val traySize = maxOf(sz.width, sz.height, 16)
            val artImg = if (IS_VZ) (vzShieldSized(traySize) ?: img) else img
            val t = TrayIcon(artImg, if (IS_VZ) "VPNZONE" else "CYBER3.AI")
            // Lets AWT scale the image to the tray's actual icon size.
            t.isImageAutoSize = true
            val menu = PopupMenu()
            val openItem = MenuItem(if (IS_VZ) "Deschide VPNZONE" else "Deschide CYBER3")
            openItem.addActionListener { onRestore?.invoke() }
            val exitItem = MenuItem("Ieșire")
            exitItem.addActionListener { onExit?.invoke() }
            menu.add(openItem)
            menu.add(exitItem)
            if (IS_VZ) {
                // Meniu tray custom: poziția cursorului merge la callback-ul onTrayMenu; dacă nu
                // poate fi citită, se folosesc coordonatele evenimentului.
                t.addMouseListener(object : MouseAdapter() {
                    override fun mouseReleased(e: MouseEvent) {
                        // Reacts to the platform's popup trigger or, failing that, to any release
                        // of the right mouse button.
                        if (e.isPopupTrigger || e.button == MouseEvent.BUTTON3) {
                            val loc = runCatching { MouseInfo.getPointerInfo()?.location }.getOrNull()
                                ?: Point(e.xOnScreen, e.yOnScreen)
                            onTrayMenu?.invoke(loc.x, loc.y)
                        }
                    }
                })
            } else {
                t.popupMenu = menu
            }
            t.addActionListener { onRestore?.invoke() }
            // Adding can throw; the catch below swallows it and `tray` is then never set.
            SystemTray.getSystemTray().add(t)
            tray = t
        } catch (_: Throwable) {}
    }

    fun openAccScan(id: String) {
        scope.launch {
            // A missing report ends the coroutine without opening anything.
            val md = withContext(Dispatchers.IO) { accountScanReport(id) } ?: return@launch
            // The title is the scan's target from the cached list, or a fixed text when the target
            // is blank or the scan is not listed.
            val title = accScans?.firstOrNull { it.id == id }?.target?.takeIf { it.isNotBlank() } ?: "CYBER3 Global Scan"
            val f = withContext(Dispatchers.IO) { writeAccountReport(id, title, md) }
            // Opens the file only if writing the report succeeded.
            if (f != null) ScanReport.open(f)
        }
    }

    // App updates
    var updLatest by mutableStateOf<Updater.Latest?>(null)
        private set
    var updAuto by mutableStateOf(false)
        private set
    var updMsg by mutableStateOf("")
        private set
    var updBusy by mutableStateOf(false)
        private set
    var updChecked by mutableStateOf(false)
        private set
    /**
     * False while nothing is known about the latest version, and always false for a "dev" build.
     */
    val updAvailable get() = updLatest?.let { appVersion != "dev" && Updater.newer(it.version, appVersion) } ?: false

    /** Checks for a newer version; [manual] shows the result in [updMsg]. */
    fun checkUpdate(manual: Boolean = false) {
        // No check starts while an update operation holds the busy flag.
        if (updBusy) return
        if (manual) updMsg = t("Caut actualizări…")
        scope.launch {
            val l = withContext(Dispatchers.IO) { latestUpdate() }
            // Auto-update status is re-read on every check, not only when a version was found.
            updAuto = withContext(Dispatchers.IO) { isAutoTaskInstalled() }
            updChecked = true
            // A failed lookup keeps the last known latest version instead of clearing it.
            if (l != null) updLatest = l
            // updAvailable reads the updLatest just assigned, so the message matches this check.
            if (manual) updMsg = if (l == null) t("Nu am putut verifica (fără conexiune).") else if (updAvailable) String.format(t("Versiune nouă disponibilă: %s"), l.version) else String.format(t("Ai ultima versiune (%s)."), appVersion)
        }
    }

    /** Starts the update install and polls its state for up to 3 minutes. */
    fun updateNow() {
        if (updBusy) return; updBusy = true
        scope.launch {
            // t0 is in milliseconds and is passed to statusAfter, so only a status written after
            // this request is accepted.
            val t0 = System.currentTimeMillis()
            // 1) Try the guardian path first.
            val viaGuardian = withContext(Dispatchers.IO) { guardianCanUpdateAndInstalled() }
            var started = viaGuardian
            if (!viaGuardian) {
                // 2) Fallback: needs administrator confirmation.
                updMsg = t("Confirmă ca administrator (o singură dată) — după asta actualizările se fac singure.")
                // Returns null when the install started; any other value is an error shown in the
                // message.
                val err = withContext(Dispatchers.IO) { installAutoUpdateError() }
                updAuto = withContext(Dispatchers.IO) { isAutoTaskInstalled() }
                if (err == null) { started = true; updMsg = t("Se instalează actualizarea…") }
                else { updMsg = String.format(t("Actualizarea nu a pornit (%s). Reîncearcă."), err) }
            } else {
                withContext(Dispatchers.IO) { requestViaGuardian() }
                updMsg = t("Se instalează actualizarea…")
            }
            // Nothing to poll if neither path started an install.
            if (!started) { updBusy = false; return@launch }
            // Poll the update state (up to 3 min).
            var st: JSONObject? = null
            // Polls every 5 s until a status appears or 180 s pass, so at most 36 reads.
            while (System.currentTimeMillis() - t0 < 180_000) {
                delay(5_000)
                st = withContext(Dispatchers.IO) { statusAfter(t0) }
                if (st != null) break
            }
            // A null state means no fresh status within the window; any unknown state is shown as
            // a failure with its name.
            updMsg = when (st?.optString("state")) {
                "updated" -> t("Actualizare instalată. Aplicația se redeschide singură.")
                "up_to_date" -> String.format(t("Ai ultima versiune (%s)."), st.optString("installed", appVersion))
                "no_app" -> t("Actualizarea nu a găsit aplicația instalată — descarcă versiunea nouă de pe site.")
                null -> t("Actualizarea rulează în fundal — vezi starea aici în câteva minute.")
                else -> String.format(t("Actualizarea a eșuat (%s). Reîncearcă sau descarcă de pe site."), st.optString("state"))
            }
            if (st == null || st.optString("state") == "updated") checkUpdate()   // refresh version UI
            updBusy = false
        }
    }
    // Logica partajată: motorul de amenințări + verificarea + AI + SOC.

    fun enableAutoUpdate() {
        // Shares updBusy with checkUpdate and updateNow, so only one of them runs at a time.
        if (updBusy) return
        updBusy = true
        updMsg = t("Confirmă ca administrator (o singură dată) — după asta actualizările se fac singure.")
        scope.launch {
            val errMsg = withContext(Dispatchers.IO) { enableAutoUpdateError() } // null = fără eroare
            // The task is checked after the attempt, so a success claim depends on the task really
            // being installed.
            val ok = withContext(Dispatchers.IO) { autoTaskInstalledAfterEnable() }
            updAuto = ok
            // Success needs both no error and an installed task; a missing task with no error is
            // reported as failing with "task".
            updMsg = when {
                errMsg == null && ok -> t("Actualizarea automată e activă.")
                else -> String.format(t("Nu s-a activat (%s)."), errMsg ?: "task")
            }
            updBusy = false
        }
    }

    /** Notificare de sistem (tray) — în modul VZ, doar dacă notificările sunt pornite în setări. */
    fun notify(title: String, msg: String) {
        // The early return applies only when IS_VZ is set; otherwise notifications always go to
        // the tray icon if there is one.
        if (IS_VZ && !VzPrefs.notify) return
        // With no tray icon the safe call does nothing, and display errors are swallowed.
        runCatching { tray?.displayMessage(title, msg, TrayIcon.MessageType.INFO) }
    }

    /**
     * Both text checks share check() and differ only in which input they read and which state they
     * write.
     */
    fun scanScam() = check(scamInput, true) { scam = it }
    fun scanMalware() = check(malwareInput, false) { malware = it }
    fun reportScam() = report({ scam }) { scam = it }
    fun reportMalware() = report({ malware }) { malware = it }

    private fun check(text: String, scanning: Boolean, set: (Check) -> Unit) {
        // Blank text or an unready engine leaves the previous result untouched.
        if (text.isBlank() || !ready) return
        set(Check(Verdict.NONE, "…", ""))
        scope.launch {
            val inds = extract(text)
            var threat: String? = null
            try {
                // The first indicator the engine flags ends the loop, and its normalized value
                // becomes the threat.
                for ((t, v) in inds) {
                    val r = engine.check(t, v)
                    if (r.malicious) { threat = r.normalized; break }
                }
            } catch (_: Throwable) { /* căutarea locală nu blochează verificarea */ }

            val reasons = ArrayList<String>()
            val tags = ArrayList<String>()
            if (threat != null) { reasons.add(t("Acest element e în baza de amenințări CYBER3.AI.")); tags.add("known_threat") }
            // All keyword tests run on the lowercased text, which is why the lists hold lowercase
            // phrases.
            val low = text.lowercase()
            // Only the first matching urgency phrase is quoted, so several phrases still add one
            // reason.
            urgency.firstOrNull { low.contains(it) }?.let {
                reasons.add(String.format(t("Mesajul folosește presiune/urgență („%s”)."), it)); tags.add("urgency")
            }
            // Any number of payment words adds a single reason.
            if (payment.any { low.contains(it) }) { reasons.add(t("Mesajul cere bani sau date de plată.")); tags.add("payment_request") }
            // Each domain with a listed TLD adds its own reason, so two such domains alone reach
            // DANGER.
            inds.forEach { (ty, v) ->
                if (ty == IndicatorType.DOMAIN) {
                    // A domain without a dot yields an empty TLD, which never matches the list.
                    val tld = v.substringAfterLast('.', "")
                    if (tld in riskyTld) { reasons.add(String.format(t("Extensia „.%s” e folosită des în escrocherii."), tld)); tags.add("risky_tld:$tld") }
                }
            }
            // Example: urgency plus a payment request gives 2 reasons and DANGER; urgency alone
            // gives SUSPECT; no reasons and no threat give SAFE.
            val verdict = if (threat != null || reasons.size >= 2) Verdict.DANGER
                          else if (reasons.isNotEmpty()) Verdict.SUSPECT else Verdict.SAFE
            // Null when the text had no indicators, which later suppresses the AI explanation.
            val contentForAi = threat ?: inds.firstOrNull()?.second
            // An element already in the database is not offered for reporting; otherwise the first
            // extracted indicator is.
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
                // The indicator sent is the threat, or else the first indicator, or an empty
                // string when neither exists.
                SocAgent.send("threat", JSONObject().put("indicator", threat ?: contentForAi ?: "").put("verdict", "danger"))
            // The result is shown first, and the explanation is added in a second write once the
            // server answers; a failed explanation leaves `ai` null.
            if ((verdict == Verdict.DANGER || verdict == Verdict.SUSPECT) && contentForAi != null) {
                set(r.copy(ai = explain(contentForAi, tags), aiLoading = false))
            }
        }
    }

    private fun report(get: () -> Check, set: (Check) -> Unit) {
        // Without both a report type and a value there is nothing to submit, so the call returns.
        val c = get(); val rt = c.reportType ?: return; val rv = c.reportValue ?: return
        // A repeated click on an already reported result is ignored.
        if (c.reported) return
        set(c.copy(reported = true))
        // The reported flag is set before launching, so a quick second click hits the guard above
        // instead of sending twice.
        scope.launch { report(rt, rv, set, get) }
    }

    private suspend fun explain(indicator: String, tags: List<String>): String? {
        // The current language goes with the tags so the explanation comes back in the UI
        // language.
        val body = JSONObject().put("indicator", indicator).put("tags", JSONArray(tags)).put("lang", LANG)
        // No response from the server gives no explanation.
        val resp = edge.postJson("/v1/explain", body.toString()) ?: return null
        return runCatching {
            // An empty "explanation" field or unparsable JSON both give null.
            JSONObject(resp).optString("explanation").ifBlank { null }
        }.getOrNull()
    }

    // Collects URL and domain indicators from free text, keeping first-seen order without duplicates.
    private fun extract(text: String): List<Pair<IndicatorType, String>> {
        // A LinkedHashSet drops repeated pairs while keeping the order of first appearance.
        val out = LinkedHashSet<Pair<IndicatorType, String>>()
        urlRegex.findAll(text).forEach { m ->
            val u = m.value.trimEnd(*".,)\"'".toCharArray())
            out.add(IndicatorType.URL to u)
            runCatching { URI(u).host }.getOrNull()?.let { host ->
                out.add(IndicatorType.DOMAIN to host)
            }
        }
        // Also matches hosts inside URLs already taken, such as "promo.xyz"; those pairs are
        // already in the set and are dropped.
        domainRegex.findAll(text).forEach { m ->
            out.add(IndicatorType.DOMAIN to m.value)
        }
        return out.toList()
    }

    /**
     * The strings match the reportType values used elsewhere, such as "phone" in checkNumber.
     */
    private fun typeStr(t: IndicatorType): String = when (t) {
        IndicatorType.DOMAIN -> "domain"
        IndicatorType.URL -> "url"
        IndicatorType.IP -> "ip"
        IndicatorType.HASH -> "hash"
        IndicatorType.PHONE -> "phone"
    }

    init {
        // The monitor list and backup history are loaded once before any loop runs.
        refreshMonitor()
        refreshBackups()
        // Verifică la 6 ore emailurile urmărite și notifică la o breșă nouă. Doar la CYBER3.
        if (!IS_VZ)
        // The first breach check runs only after a full 6 h delay (21,600,000 ms), not at startup.
        scope.launch {
          while (true) {
            delay(21_600_000L)
            val m = loadMon()
            for (email in m.keys().asSequence().toList()) {
                // A failed lookup skips that address and keeps its stored count.
                val now = breachCount(email) ?: continue
                val before = m.optInt(email, -1)
                // Notifies only on a rise from a known count, such as 2 to 3; a first count after
                // -1 is stored silently.
                if (before >= 0 && before < now)
                    notify(t("CYBER3 — Scurgere nouă"), t("%s a apărut într-o breșă nouă. Schimbă parola.").format(email))
                // The file is reloaded before each write so addresses added or removed during the
                // loop are not overwritten.
                val cur = loadMon(); cur.put(email, now); saveMon(cur)
            }
            refreshMonitor()
          }
        }
        // Only when IS_VZ is not set.
        if (!IS_VZ) scope.launch { refreshDevices() }
        // Verificare de update după pornire, apoi la 4 ore; notifică doar dacă nu e update automat.
        scope.launch {
            // The first update check waits 20 s after startup; later ones follow every 4 h
            // (14,400,000 ms).
            delay(20_000)
            while (true) {
                checkUpdate()
                if (updAvailable && !updAuto)
                    notify(if (IS_VZ) Brand.name else "CYBER3", t("Versiune nouă disponibilă: %s").format(updLatest?.version ?: ""))
                delay(14_400_000L)
            }
        }
        // Cont: detalii la pornire, apoi sincronizare la 10 minute.
        scope.launch {
            // At startup a signed-in session first registers the device, then loads VPN data,
            // scans and devices.
            if (Account.loggedIn()) {
                withContext(Dispatchers.IO) { linkAndRegisterDevice() }
                refreshVpnMe(); refreshAccScans()
                refreshDevices()
            }
            // After that the account syncs every 10 minutes (600,000 ms), whether or not a session
            // exists at startup.
            while (true) { runSyncAccount(); delay(600_000L) }
        }

        // Verifică periodic starea VPN.
        scope.launch {
            refreshVpnMe(); refreshVpnNodes()
            // A failing tick is swallowed so the 30 s watcher never stops.
            while (true) { try { vpnWatchTick() } catch (_: Throwable) {}; delay(30_000) }
        }

        scope.launch {
            if (!MacOs.isMac() || IS_VZ) initTray()   // icon în system tray (CYBER3 pe macOS: MacTray)
            // Auto-scan la 3 ore — doar CYBER3.
            while (!ready) delay(2000)
            // After the tray is set up and the engine is ready, only builds without IS_VZ continue
            // to auto-scan.
            if (IS_VZ) return@launch
            notify("CYBER3.AI", t("Auto-scan activat — verific calculatorul la fiecare 3 ore."))
            while (true) {
                // Every 3 h (10,800,000 ms) a scan runs with an empty progress callback, so no
                // progress reaches the UI.
                delay(3 * 60 * 60 * 1000L)
                // Any scan failure is swallowed so the loop goes on; the SOC report is wrapped
                // separately so its failure does not skip later rounds.
                try { val res = pc.run({ hash -> isHashMalicious(hash) }, { _, _ -> }); notify(t("Scanare automată CYBER3"), t("Scor %d/100 • %d amenințări, %d probleme").format(res.score, res.malwareFound, res.issues.size)); runCatching { socScanReport(res) } } catch (_: Throwable) {}
            }
        }
        // Sincronizarea inițială a motorului IOC.
        scope.launch {
            // `ready` becomes true only here, after a successful sync; a failure leaves protection
            // waiting and only changes the status text.
            try { engine.sync(); ready = true; status = "Protejat • motor IOC activ"; indicatorCount = engine.indicatorCount }
            catch (_: Throwable) { status = "Fără conexiune la serverul de protecție" }
        }
        // Reconectare automată la pornire (doar Windows): dacă VPN-ul a fost lăsat pornit
        // sau, pe VZ, dacă autoConnect e activ, iar tunelul e oprit.
        if (Updater.isWindows()) scope.launch {
            delay(4_000)
            // Connects only when the tunnel is wanted, is down, needs no setup, and nothing else
            // is running with the status still DOWN.
            if ((Vpn.wantedUp() || (IS_VZ && VzPrefs.autoConnect)) && !Vpn.tunnelState().up && !Vpn.setupNeeded() && vpnStatus == Vpn.Status.DOWN && !vpnBusy)
                vpnConnect()
        }
        // SOC: heartbeat la 15 minute; la 30 s, IP-ul senzorului, tranzițiile izolării și comenzile consolei.
        scope.launch(Dispatchers.IO) { heartbeatLoop() }
        // Every 30 s the sensor IP and isolation transitions are synced on IO, then the isolation
        // state is refreshed and pending console commands run on Main.
        scope.launch {
            while (true) {
                withContext(Dispatchers.IO) { HostIsolation.syncSensorIp(); HostIsolation.pollTransition(AppStateNotifier(this@AppState)) }
                isoState = HostIsolation.state()
                // A failed poll yields an empty list, so the loop continues without running
                // commands.
                withContext(Dispatchers.IO) { pollCommandsOrEmpty() }.forEach { socCommand(it) }
                delay(30_000)
            }
        }
    }

    /** O comandă de la consola SOC: izolare, reconectare sau scanare. */
    private fun socCommand(cmd: String) {
        // Commands other than these three are ignored.
        when (cmd) {
            "isolate" -> { HostIsolation.requestIsolate(); notify("${Brand.name} SOC", t("SOC a comandat izolarea acestei stații de rețea.")) }
            "deisolate" -> { HostIsolation.requestDeisolate(); notify("${Brand.name} SOC", t("SOC a comandat reconectarea stației la rețea.")) }
            "scan" -> { notify("${Brand.name} SOC", t("SOC a pornit o scanare de securitate pe această stație."))
                // The requested scan waits for `ready`, and startPcScan ignores it if a scan is
                // already running.
                scope.launch { while (!ready) delay(2000); startPcScan() } }
        }
    }
}

// ── Euristici pentru mesaje (RO + EN) ──
private val urlRegex = Regex("""(?i)\bhttps?://[^\s<>"']+""")
/**
 * Each label is 1 to 63 letters, digits or hyphens, without a leading or trailing hyphen, and the
 * last part is 2 to 24 letters.
 */
private val domainRegex = Regex("""(?i)\b(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.)+[a-z]{2,24}\b""")
/**
 * Both spellings, with and without diacritics, are listed because matching is a plain substring
 * test on lowercased text.
 */
private val urgency = listOf(
    "urgent", "imediat", "ultima șansă", "ultima sansa", "în 24 de ore", "in 24 de ore", "cont suspendat", "contul va fi blocat",
    "contul tău a fost blocat", "act now", "immediately", "within 24 hours", "final notice", "account suspended",
    "account will be closed", "verify your account",
)
/**
 * Any one of these substrings marks the text as asking for money or payment data.
 */
private val payment = listOf(
    "plătește", "plateste", "plată", "plata", "taxă de livrare", "taxa de livrare", "datele cardului", "cvv", "iban",
    "transfer bancar", "bitcoin", "card details", "payment", "pay now", "wire transfer", "gift card",
)
/**
 * Compared exactly with the text after the last dot of each extracted domain.
 */
private val riskyTld = setOf("xyz", "top", "click", "icu", "tk", "ml", "ga", "cf", "gq", "zip", "mov", "buzz", "loan", "work", "rest", "cam", "su")

/**
 * Câte scurgeri conțin parola (API range, k-anonimitate): doar primele 5 caractere hex ale SHA-1
 * pleacă de pe calculator. -1 dacă verificarea nu s-a putut face.
 */
internal suspend fun pwnedCount(p: String): Long = withContext(Dispatchers.IO) {
    // Any failure (network, parsing, bad count) turns into -1 through getOrDefault.
    runCatching {
        // The hash is 40 uppercase hex characters, matching the case the range response is
        // compared against.
        val sha = java.security.MessageDigest.getInstance("SHA-1").digest(p.toByteArray())
            .joinToString("") { "%02X".format(it) }
        // Only the first 5 characters of the hash go to the range endpoint of the public Pwned
        // Passwords service.
        val body = java.net.URL(serverUrl("https://api.pwnedpasswords.com/range/${sha.take(5)}")).readText()
        // Response lines look like "SUFFIX:COUNT"; the line starting with the other 35 characters
        // gives the count, and no matching line gives 0.
        body.lineSequence().firstOrNull { it.startsWith(sha.drop(5)) }?.substringAfter(':')?.trim()?.toLong() ?: 0L
    }.getOrDefault(-1L)
}

/** Puterea parolei după lungime și tipurile de caractere (mici, mari, cifre, simboluri). */
internal fun passwordStrength(p: String): String {
    // Counts how many of the four character classes appear, from 0 to 4.
    val kinds = listOf(p.any { it.isLowerCase() }, p.any { it.isUpperCase() }, p.any { it.isDigit() }, p.any { !it.isLetterOrDigit() }).count { it }
    return when {
        // "Abcdefg123!x" has 12 characters and 4 classes, so it rates good; "abc12345" has 8
        // characters and 2 classes, so it rates medium.
        p.length >= 12 && kinds >= 3 -> t("putere bună")
        p.length >= 8 && kinds >= 2 -> t("putere medie")
        else -> t("putere slabă")
    }
}
