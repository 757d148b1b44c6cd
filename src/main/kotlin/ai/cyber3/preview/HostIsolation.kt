/*
 * Reads the isolation state from isolation.json in a shared data folder, writes the sensor IP and
 * request marker files next to it, and turns isolation state changes into events and
 * notifications. Callers poll pollTransition repeatedly, and lastIsolated holds the previous
 * result between calls. The request methods and syncSensorIp do nothing off Windows, while state
 * and pollTransition run everywhere.
 */
package ai.cyber3.preview

import java.io.File
import org.json.JSONObject

/**
 * HostIsolation — Host-Isolation bei Malware-Treffern.
 *
 * Die Durchsetzung übernimmt eine Komponente außerhalb der App. Hier:
 *   • isolation.json auswerten und Zustandswechsel melden
 *   • sensor.txt schreiben (Sensor-IP für die Allowlist)
 *   • isolate.cmd / deisolate.cmd ablegen
 */
object HostIsolation {

    /** Nur unter Windows aktiv; sonst No-op. */
    val supported: Boolean =
        (System.getProperty("os.name") ?: "").lowercase().contains("win")

    /**
     * The non-macOS folder is always named CYBER3, whatever Brand selects.
     */
    private val dir: File = if (MacOs.isMac()) MacOs.supportDir
        else File(System.getenv("ProgramData") ?: "C:\\ProgramData", "CYBER3")
    private val stateFile = File(dir, "isolation.json")
    private val sensorFile = File(dir, "sensor.txt")
    private val deisoFile = File(dir, "deisolate.cmd")

    data class State(val isolated: Boolean, val reason: String, val threats: List<String>, val ts: Long)

    /**
     * This is null until the first poll, so a host that is already isolated at startup only sets
     * the baseline and is not reported.
     */
    @Volatile private var lastIsolated: Boolean? = null

    /**
     * A missing file or any read or parse error gives not isolated, an empty reason, no threats
     * and ts 0.
     */
    fun state(): State = runCatching {
        if (!stateFile.exists()) return@runCatching State(false, "", emptyList(), 0)
        val j = JSONObject(stateFile.readText())
        val threats = j.optJSONArray("threats")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        State(j.optBoolean("isolated"), j.optString("reason"), threats, j.optLong("ts"))
    }.getOrElse { State(false, "", emptyList(), 0L) }

    /** Sensor-IP für die Allowlist in sensor.txt schreiben, falls geändert. */
    fun syncSensorIp() {
        if (!supported) return
        val ip = runCatching { SocAgent.sensorIpForAllowlist() }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: return
        runCatching {
            dir.mkdirs()
            if (!sensorFile.exists() || sensorFile.readText().trim() != ip) sensorFile.writeText(ip)
        }
    }

    /** Aufhebung der Isolation anfordern: deisolate.cmd ablegen + Meldung. */
    fun requestDeisolate() {
        if (!supported) return
        // A separate runCatching means a failed file write still sends the event.
        runCatching { dir.mkdirs(); deisoFile.writeText("1") }
        runCatching { SocAgent.send("host_deisolate_requested", JSONObject()) }
    }

    /** Isolation anfordern: isolate.cmd ablegen. */
    fun requestIsolate() {
        if (!supported) return
        runCatching { dir.mkdirs(); File(dir, "isolate.cmd").writeText("1") }
    }

    /** Zustandswechsel → Meldung und Benachrichtigung. */
    fun pollTransition(notify: (title: String, body: String) -> Unit) {
        val st = state()
        val prev = lastIsolated
        // Fires only on a false-to-true change, and threats ["a","b"] are sent as "a ; b".
        if (prev != null && st.isolated && !prev) {
            runCatching { SocAgent.send("host_isolated", JSONObject().put("reason", st.reason)
                .put("threats", st.threats.joinToString(" ; "))) }
            notify("CYBER3 — Stație izolată",
                st.reason.ifBlank { "Malware detectat — stația a fost izolată de rețea." })
        } else if (prev != null && !st.isolated && prev) {
            runCatching { SocAgent.send("host_deisolated", JSONObject()) }
            notify("CYBER3 — Stație reconectată", "Stația a fost dezizolată și reconectată la rețea.")
        }
        // This is updated on every poll, including the first.
        lastIsolated = st.isolated
    }
}
