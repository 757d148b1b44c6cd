package ai.cyber3.preview

import ai.cyber3.engine.ThreatEngine
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

class AppState(private val scope: CoroutineScope) {

    private val edge = JvmEdgeApi()
    private val engine = ThreatEngine(edge)

    var ready by mutableStateOf(false)
        private set
    var status by mutableStateOf("Se încarcă protecția…")
        private set
    var indicatorCount by mutableStateOf(0)
        private set

    var screen by mutableStateOf(Screen.HOME)
    var isoState by mutableStateOf(HostIsolation.state())

    var scamInput by mutableStateOf("")
    var malwareInput by mutableStateOf("")
    var scam by mutableStateOf(Check())
    var malware by mutableStateOf(Check())

    private val pc = PcScan()
    var pcScanning by mutableStateOf(false)
    var pcProgress by mutableStateOf(0f)
    var pcLabel by mutableStateOf("")
    var pcResult by mutableStateOf<PcResult?>(null)

    private val net = NetScan()
    private val keyFile = Brand.keyFile
    /**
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
    private val monitorFile = File(System.getProperty("user.home"), ".cyber3-monitor.json")
    var monitorInput by mutableStateOf("")
    var monitored by mutableStateOf(listOf<String>())
    var accDevices by mutableStateOf<List<String>?>(null)
    var pwdInput by mutableStateOf("")
    var pwd by mutableStateOf(Check())

    // ── Backup ──
    var backupConfig by mutableStateOf(loadBackupConfig())
    var backupSource by mutableStateOf("")
    var backupHistory by mutableStateOf(listOf<String>())
    var backupBusy by mutableStateOf(false)
    var backupStatus by mutableStateOf<String?>(null)
    var backupOk by mutableStateOf(false)
    var socEnrolled by mutableStateOf(SocAgent.isEnrolled())
    var socOrg by mutableStateOf(SocAgent.org())
    var socCode by mutableStateOf("")
    var socBusy by mutableStateOf(false)
    var socStatus by mutableStateOf<String?>(null)

    var vpnStatus by mutableStateOf(Vpn.Status.DOWN)
    var vpnDetail by mutableStateOf("")
    var vpnMe by mutableStateOf<Vpn.Me?>(null)
    var vpnNodes by mutableStateOf<List<String>>(emptyList())
    var vpnNodeState by mutableStateOf("")
    var vpnBusy by mutableStateOf(false)
    var vpnSetupLabel by mutableStateOf("")

    var accEmail by mutableStateOf(Account.email())
    var accLogged by mutableStateOf(Account.loggedIn())
    var accScans by mutableStateOf<Int?>(null)
    var accMsg by mutableStateOf("")
    var accBusy by mutableStateOf(false)
    var accCodeSent by mutableStateOf(false)

    private val appVersion = Updater.current()
    var updLatest by mutableStateOf<Updater.Latest?>(null)
    var updAuto by mutableStateOf(false)
    var updMsg by mutableStateOf("")
    var updBusy by mutableStateOf(false)
    var updChecked by mutableStateOf(false)

    init {
        refreshMonitor()
        refreshBackups()
        // Verifică la 6 ore emailurile urmărite și notifică la o breșă nouă. Doar la CYBER3.
        if (!IS_VZ)
        scope.launch {
          while (true) {
            // 21_600_000 ms = 6 × 3600 × 1000, so the first check runs 6 h after start, not at
            // launch.
            delay(21_600_000L)
            val m = loadMon()
            // The keys are copied to a list before the loop starts.
            for (email in m.keys().asSequence().toList()) {
                // A null count skips the email and leaves its stored count unchanged.
                val now = breachCount(email) ?: continue
                val before = m.optInt(email, -1)
                // A missing stored count reads as -1, so the first check of an email only records
                // a baseline. A notification fires only when the count grows.
                if (before >= 0 && before < now)
                    notify(t("CYBER3 — Scurgere nouă"), t("%s a apărut într-o breșă nouă. Schimbă parola.").format(email))
                // Reloads the file before writing, so entries changed while breachCount ran are
                // kept and only this email's count is replaced; the file is saved after each
                // email.
                val cur = loadMon(); cur.put(email, now); saveMon(cur)
            }
            refreshMonitor()
          }
        }
        if (!IS_VZ) scope.launch { refreshDevices() }
        // Verificare de update după pornire, apoi la 4 ore; notifică doar dacă nu e update automat.
        scope.launch {
            delay(20_000)
            while (true) {
                checkUpdate()
                if (updAvailable && !updAuto)
                    notify(if (IS_VZ) Brand.name else "CYBER3", t("Versiune nouă disponibilă: %s").format(updLatest?.version ?: ""))
                // 14_400_000 ms = 4 h.
                delay(14_400_000L)
            }
        }
        // Cont: detalii la pornire, apoi sincronizare la 10 minute.
        scope.launch {
            if (Account.loggedIn()) {
                withContext(Dispatchers.IO) { refreshAccountDetails() }
                refreshVpnMe(); refreshAccScans()
                refreshDevices()
            }
            // Runs even when logged out; 600_000 ms = 10 min.
            while (true) { syncAccount(); delay(600_000L) }
        }

        // Verifică periodic starea VPN.
        scope.launch {
            refreshVpnMe(); refreshVpnNodes()
            // Catching Throwable keeps one failed tick from ending the 30 s polling.
            while (true) { try { vpnWatchTick() } catch (_: Throwable) {}; delay(30_000) }
        }

        scope.launch {
            initTray()                               // icon în system tray
            // Auto-scan la 3 ore — doar CYBER3.
            while (!ready) delay(2000)
            if (IS_VZ) return@launch
            notify("CYBER3.AI", t("Auto-scan activat — verific calculatorul la fiecare 3 ore."))
            while (true) {
                delay(3 * 60 * 60 * 1000L)
                // Progress is ignored here. Any failure is swallowed so the 3-hour loop keeps
                // running, and a failing SOC report cannot cancel the notification already sent.
                try { val res = pc.run({ hash -> engine.checkHash(hash) }, { _, _ -> }); notify(t("Scanare automată CYBER3"), t("Scor %d/100 • %d amenințări, %d probleme").format(res.score, res.malwareFound, res.issues.size)); runCatching { socScanReport(res) } } catch (_: Throwable) {}
            }
        }
        // Sincronizarea inițială a motorului IOC.
        scope.launch {
            try { engine.sync(); ready = true; status = "Protejat • motor IOC activ"; indicatorCount = engine.indicatorCount }
            catch (_: Throwable) { status = "Fără conexiune la serverul de protecție" }
        }
        // Reconectare automată la pornire (doar Windows): dacă VPN-ul a fost lăsat pornit
        // sau, pe VZ, dacă autoConnect e activ, iar tunelul e oprit.
        if (Updater.isWindows()) scope.launch {
            delay(4_000)
            // Skipped when the tunnel is already up, setup is still pending, or a connection is
            // already in progress or established.
            if ((Vpn.wantedUp() || (IS_VZ && VzPrefs.autoConnect)) && !Vpn.tunnelState().up && !Vpn.setupNeeded() && vpnStatus == Vpn.Status.DOWN && !vpnBusy)
                vpnConnect()
        }
    }

}
