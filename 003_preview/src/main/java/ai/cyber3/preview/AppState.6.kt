package ai.cyber3.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

class AppState {
    private val scope = MainScope()

    // ── Backup ──
    var backupConfig by mutableStateOf(loadBackupConfig())
        private set

    var backupSource by mutableStateOf("")

    var backupHistory by mutableStateOf<List<BackupEntry>>(emptyList())
        private set

    var backupBusy by mutableStateOf(false)
        private set

    var backupStatus by mutableStateOf<String?>(null)
        private set

    var backupOk by mutableStateOf(false)
        private set

    fun refreshBackups() { backupHistory = listBackups(backupConfig.destination) }

    fun pickBackupSource() { pickFileOrFolder()?.let { backupSource = it } }

    fun pickBackupDestination() {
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
        // Snapshot the source so later edits to backupSource do not affect a run already started.
        val src = backupSource
        // Blank source or a run already in progress makes this a no-op; backupBusy is set before
        // launching, so a second tap cannot start a parallel backup.
        if (src.isBlank() || backupBusy) return
        backupBusy = true; backupOk = false
        backupStatus = t("Pornesc backup-ul…")
        scope.launch {
            val r = withContext(Dispatchers.IO) { runBackupWork(src) { backupStatus = it } }
            backupStatus = r.message; backupOk = r.ok
            backupBusy = false
            // History is reloaded whether the backup succeeded or failed.
            refreshBackups()
        }
    }

    // ── SOC organizațional ──
    var socEnrolled by mutableStateOf(SocAgent.enrolled)

    var socOrg by mutableStateOf(SocAgent.orgName)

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
            val org = withContext(Dispatchers.IO) { enrollSocOrg(code) }
            // A null or blank organisation name counts as a failed enrolment.
            if (!org.isNullOrBlank()) {
                socEnrolled = true; socOrg = org; socCode = ""
                socStatus = "${t("Conectat la SOC: ")}$org"
                SocAgent.heartbeat()
            } else {
                socStatus = t("Cod invalid sau fără conexiune. Verifică codul de la organizația ta.")
            }
            // Reached on both success and failure, so the busy flag always clears.
            socBusy = false
        }
    }

    fun disconnectSoc() {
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
    var vpnStatus by mutableStateOf(Vpn.status)
        private set

    var vpnDetail by mutableStateOf("")
        private set

    var vpnMe by mutableStateOf<Vpn.Me?>(null)
        private set

    var vpnNodes by mutableStateOf<List<String>>(emptyList())
        private set

    private var vpnNodeState by mutableStateOf("")
    var vpnNode: String
        get() = vpnNodeState
        set(v) { if (v != vpnNodeState) { vpnNodeState = v; Account.noteField("vpn_node", v); syncAccountSoon() } }

    var vpnBusy by mutableStateOf(false)
        private set

    var vpnSetupLabel by mutableStateOf("")
        private set

    /**
     * A null result keeps the previous vpnMe.
     */
    fun refreshVpnMe() { scope.launch { withContext(Dispatchers.IO) { Vpn.vpnMe() }?.let { vpnMe = it } } }
    fun refreshVpnNodes() { scope.launch { vpnNodes = withContext(Dispatchers.IO) { Vpn.listNodes() } } }

}
