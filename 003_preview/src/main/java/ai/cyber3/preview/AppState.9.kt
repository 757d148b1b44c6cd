package ai.cyber3.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState(private val scope: CoroutineScope, val appVersion: String) {

    fun openAccScan(id: String) {
        scope.launch {
            val md = withContext(Dispatchers.IO) { fetchMd(id) } ?: return@launch
            // Falls back to the fixed title when the scan is not listed or its target is blank.
            val title = accScans?.firstOrNull { it.id == id }?.target?.takeIf { it.isNotBlank() } ?: "CYBER3 Global Scan"
            val f = withContext(Dispatchers.IO) { fetchFile(id, title, md) }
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
     * A "dev" build never reports an update.
     */
    val updAvailable get() = updLatest?.let { appVersion != "dev" && Updater.newer(it.version, appVersion) } ?: false

    /** Checks for a newer version; [manual] shows the result in [updMsg]. */
    fun checkUpdate(manual: Boolean = false) {
        // While an install is running this check is skipped entirely, since updBusy stays set
        // until polling ends.
        if (updBusy) return
        if (manual) updMsg = t("Caut actualizări…")
        scope.launch {
            val l = withContext(Dispatchers.IO) { Updater.checkLatest() }
            updAuto = withContext(Dispatchers.IO) { Updater.isAutoUpdate() }
            updChecked = true
            // A failed check keeps the previous updLatest, so updAvailable does not drop to false
            // when offline.
            if (l != null) updLatest = l
            // This reads updAvailable only after updLatest was assigned above, so the message
            // reflects this check.
            if (manual) updMsg = if (l == null) t("Nu am putut verifica (fără conexiune).") else if (updAvailable) String.format(t("Versiune nouă disponibilă: %s"), l.version) else String.format(t("Ai ultima versiune (%s)."), appVersion)
        }
    }

    /** Starts the update install and polls its state for up to 3 minutes. */
    fun updateNow() {
        if (updBusy) return; updBusy = true
        scope.launch {
            val t0 = System.currentTimeMillis()
            // 1) Try the guardian path first.
            val viaGuardian = withContext(Dispatchers.IO) { Updater.runViaGuardian() }
            var started = viaGuardian
            if (!viaGuardian) {
                // 2) Fallback: needs administrator confirmation.
                updMsg = t("Confirmă ca administrator (o singură dată) — după asta actualizările se fac singure.")
                val err = withContext(Dispatchers.IO) { Updater.startUpdateError() }
                updAuto = withContext(Dispatchers.IO) { Updater.isAutoUpdate() }
                if (err == null) { started = true; updMsg = t("Se instalează actualizarea…") }
                else { updMsg = String.format(t("Actualizarea nu a pornit (%s). Reîncearcă."), err) }
            } else {
                withContext(Dispatchers.IO) { Updater.installUpdate() }
                updMsg = t("Se instalează actualizarea…")
            }
            // This clears the busy flag so the user can retry.
            if (!started) { updBusy = false; return@launch }
            // Poll the update state (up to 3 min).
            var st: org.json.JSONObject? = null
            // The 3-minute budget counts from t0, taken before the install started, so time spent
            // starting it is included.
            while (System.currentTimeMillis() - t0 < 180_000) {
                // The delay comes before each poll, so the first state read is at 5 s and there
                // are at most about 36 reads.
                kotlinx.coroutines.delay(5_000)
                st = withContext(Dispatchers.IO) { Updater.pollState(t0) }
                if (st != null) break
            }
            updMsg = when (st?.optString("state")) {
                "updated" -> t("Actualizare instalată. Aplicația se redeschide singură.")
                "up_to_date" -> String.format(t("Ai ultima versiune (%s)."), st.optString("installed", appVersion))
                "no_app" -> t("Actualizarea nu a găsit aplicația instalată — descarcă versiunea nouă de pe site.")
                // Null means no state was reported within the deadline.
                null -> t("Actualizarea rulează în fundal — vezi starea aici în câteva minute.")
                else -> String.format(t("Actualizarea a eșuat (%s). Reîncearcă sau descarcă de pe site."), st.optString("state"))
            }
            if (st == null || st.optString("state") == "updated") checkUpdate()   // refresh version UI
            updBusy = false
        }
    }
}
