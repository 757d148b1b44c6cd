package ai.cyber3.preview

import ai.cyber3.engine.ThreatEngine
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.TrayIcon
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

// Application state: the state holders and backing fields for its screens,
// scans, monitoring, backup, SOC, VPN, account and update features.
class AppState {
    private val edge = JvmEdgeApi()
    /**
     * Property initializers run in declaration order, so edge must stay above engine; moved below,
     * engine would receive a null edge.
     */
    private val engine = ThreatEngine(edge)

    /**
     * Work launched here runs on Dispatchers.Default, off the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Compose state: a composable that reads any of these fields recomposes when the field is
     * assigned.
     */
    private var status by mutableStateOf("Detection engine ready.")
    private var indicatorCount by mutableStateOf("0")
    private var ready by mutableStateOf(false)
    private var screen by mutableStateOf("today")
    private var isoState by mutableStateOf<Throwable?>(null)
    private var scamInput by mutableStateOf("")
    private var malwareInput by mutableStateOf("")
    /**
     * "—" is shown until a check has produced a result.
     */
    private var scam by mutableStateOf("—")
    private var malware by mutableStateOf("—")

    private val pc = PcScan()
    private var pcScanning by mutableStateOf(false)
    private var pcProgress by mutableStateOf(0f)
    private var pcLabel by mutableStateOf("")
    private var pcResult by mutableStateOf<String?>(null)

    // Network scan
    private val net = NetScan()
    // Cyber3 engine key
    private val keyFile: File = File(File(System.getProperty("user.home"), ".cyber3"), "license.key")
    private var c3key by mutableStateOf("")
    private var netScanning by mutableStateOf(false)
    private var netProgress by mutableStateOf(0f)
    private var netLabel by mutableStateOf("")
    private var netResult by mutableStateOf<String?>(null)

    private var numInput by mutableStateOf("")
    private var num by mutableStateOf("—")
    private var breachInput by mutableStateOf("")
    private var breach by mutableStateOf("—")


    /**
     * Resolved from user.home when AppState is built, in the same .cyber3 directory as keyFile.
     */
    private val monitorFile: File = File(File(System.getProperty("user.home"), ".cyber3"), "monitored.json")
    private var monitorInput by mutableStateOf("")
    private var monitored by mutableStateOf<List<String>>(emptyList())


    // Linked account — device sync
    private var accDevices by mutableStateOf<List<String>>(emptyList())
    /**
     * Plain field, not Compose state, so assigning it triggers no recomposition.
     */
    private var syncJob: Job? = null

    // Cloud backup
    private var pwdInput by mutableStateOf("")
    private var pwd by mutableStateOf("")
    private var backupConfig by mutableStateOf("ctx: array column pane button")
    private var backupSource by mutableStateOf("")
    private var backupHistory by mutableStateOf<List<String>>(emptyList())
    private var backupBusy by mutableStateOf(false)
    private var backupStatus by mutableStateOf("")
    private var backupOk by mutableStateOf(false)

    // Cyber3 SOC console enrolment
    private var socEnrolled by mutableStateOf(false)
    private var socOrg by mutableStateOf("")
    private var socCode by mutableStateOf("")
    private var socBusy by mutableStateOf(false)
    private var socStatus by mutableStateOf("")

    // Cyber3 VPN
    private var vpnStatus by mutableStateOf("Not connected")
    private var vpnDetail by mutableStateOf("")
    private var vpnMe by mutableStateOf("")
    private var vpnNodes by mutableStateOf(0)
    private var vpnNodeState by mutableStateOf("")
    private var vpnBusy by mutableStateOf(false)
    private var vpnSetupLabel by mutableStateOf<String?>(null)
    /**
     * Plain counters, not Compose state: changing them never redraws the UI.
     */
    private var vpnMeFails = 0
    private var vpnTickN = 0        // background tick counter

    // ── Background: tray ───────────────────────────────────────────────
    private var lastAutoReconnect = 0L   // time of the last auto-reconnect
    private var tray: TrayIcon? = null
    private var onRestore: (() -> Unit)? = null
    private var onExit: (() -> Unit)? = null
    /**
     * Callbacks stay null until assigned, so every call site has to null-check them.
     */
    private var onTrayMenu: ((Int, Int) -> Unit)? = null
    // Cyber3 account / license activation (email + code)
    private var accEmail by mutableStateOf("")
    private var accLogged by mutableStateOf(false)
    private var accScans by mutableStateOf("—")
    private var accMsg by mutableStateOf("")
    private var accBusy by mutableStateOf(false)
    private var accCodeSent by mutableStateOf(false)

    // Updates
    private val appVersion: String = "1.0.0"
    /**
     * Null while no latest version is known; whether a check has run is tracked apart in
     * updChecked.
     */
    private var updLatest by mutableStateOf<String?>(null)
    private var updAuto by mutableStateOf(false)
    private var updMsg by mutableStateOf("")
    private var updBusy by mutableStateOf(false)
    private var updChecked by mutableStateOf(false)

}
