package ai.cyber3.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Declared elsewhere in this class and used here:
//   var monitorInput: String
//   private var monitored: List<Pair<String, Int>>
//   private var vpnNodeState: String
//   private var accEmail: String
//   private var accLogged: Boolean

class AppState(
    val edge:          JvmEdgeApi,
    private val scope: CoroutineScope
) {
    // Monitored addresses with their last known breach count (-1 = not yet known).
    private val monitorFile = File(Brand.syncFile.parentFile, "monitor.json")

    var accDevices   by mutableStateOf<List<Account.Device>?>(null)
        private set

    private fun loadMon(): JSONObject =
        try {
            // A missing or unparsable file is treated as empty.
            if (monitorFile.exists()) JSONObject(monitorFile.readText()) else JSONObject()
        } catch (e: Throwable) {
            JSONObject()
        }

    private fun saveMon(o: JSONObject) {
        runCatching { monitorFile.writeText(o.toString()) }
    }

    fun refreshMonitor() {
        val o = loadMon()
        // Sorting by address keeps the list order stable. A value that is not an int shows as -1.
        monitored = o.keys().asSequence().map { it to o.optInt(it, -1) }.sortedBy { it.first }.toList()
    }

    fun addMonitor() {
        // Lowercasing keeps the same address from being stored twice under different casing.
        val e = monitorInput.trim().lowercase()
        if (e.isNotBlank() && e.contains("@")) {
            val o = loadMon()
            // An address already present keeps its count, but a fresh lookup still runs.
            if (!o.has(e)) { o.put(e, -1); saveMon(o) }
            monitorInput = ""; refreshMonitor()
            // Mirror the address to the account mapping.
            Account.noteMonitor(e, false); syncAccountSoon()
            scope.launch {
                val n = breachCount(e)
                // The file is reloaded after the lookup, so changes made while it ran are kept.
                if (n != null) { val oo = loadMon(); oo.put(e, n); saveMon(oo); refreshMonitor() }
            }
        }
    }
    fun removeMonitor(email: String) {
        val o = loadMon(); o.remove(email); saveMon(o); refreshMonitor()
        Account.noteMonitor(email, true); syncAccountSoon()
    }

    /**
     * Debounced account sync after monitor changes: a new change cancels the
     * pending one, the sync runs 1.5 s after the last change.
     */
    private var syncJob: kotlinx.coroutines.Job? = null
    fun syncAccountSoon() {
        syncJob?.cancel()
        syncJob = scope.launch { delay(1500); syncAccount() }
    }

    /**
     * Pull the account mapping and merge it (remote wins): added monitors
     * appear and get their breach count, removed ones vanish. Also picks up
     * the VPN node and the language. Logged-out is a no-op.
     */
    suspend fun syncAccount() {
        if (!Account.loggedIn()) return
        val r = withContext(Dispatchers.IO) {
            // Before pulling, note local monitors missing from the sync file
            // as added, so they are not lost.
            val known = runCatching {
                org.json.JSONObject(Brand.syncFile.readText())
                    .optJSONObject("monitored")
            }.getOrNull()
            // An unreadable sync file leaves known null, so every local monitor is noted as added.
            loadMon().keys().forEach { if (known?.has(it) != true) Account.noteMonitor(it, false) }
            Account.syncNow()
        } ?: run { if (!Account.loggedIn()) { accLogged = false; accEmail = "" }; return }
        val o2 = loadMon()
        var changed = false
        r.monitoredAdd.forEach { if (!o2.has(it)) { o2.put(it, -1); changed = true } }
        r.monitoredDel.forEach { if (o2.has(it)) { o2.remove(it); changed = true } }
        if (changed) {
            saveMon(o2); refreshMonitor()
            // Every added address gets a lookup, including ones that were already present locally.
            r.monitoredAdd.forEach { e ->
                scope.launch {
                    val n = breachCount(e)
                    if (n != null) { val oo = loadMon(); oo.put(e, n); saveMon(oo); refreshMonitor() }
                }
            }
        }
        r.vpnNode?.let { if (it != vpnNodeState) vpnNodeState = it }
        r.lang?.let { l ->
            if (l in SUPPORTED && l != LANG) setLang(l)
        }
    }

    /** Load the account's device list. */
    fun refreshDevices() {
        if (!Account.loggedIn()) { accDevices = null; return }
        scope.launch {
            accDevices = withContext(Dispatchers.IO) { inventoryDevices() }
            // The session may have ended meanwhile: show the signed-out state.
            if (!Account.loggedIn()) { accLogged = false; accEmail = "" }
        }
    }

    fun revokeDevice(id: String) {
        scope.launch {
            withContext(Dispatchers.IO) { revokeLinkedDevice(id) }
            refreshDevices()
        }
    }

    /** Number of known breaches for [email], or null when the lookup fails. */
    private suspend fun breachCount(email: String): Int? {
        // Encoding keeps characters such as '+' and '&' in the address from altering the query.
        val r = edge.get("/v1/breach?email=" + URLEncoder.encode(email, "UTF-8")) ?: return null
        return try {
            val o = JSONObject(r.second as String)
            // A reply with "error" yields null, so the stored count stays -1. A reply without
            // "count" yields 0.
            if (o.has("error")) null else o.optInt("count", 0)
        } catch (e: Throwable) {
            null
        }
    }

    // Password check.
    var pwdInput     by mutableStateOf("")
    var pwd          by mutableStateOf(Check(Verdict.NONE, ""))
        private set
    fun checkPwd() {
        // The input is captured before launching, so later edits do not change this check.
        val p = pwdInput; if (p.isBlank()) return; pwd = Check(Verdict.NONE, "…")
        scope.launch { checkPwdJob(p) }
    }
}
