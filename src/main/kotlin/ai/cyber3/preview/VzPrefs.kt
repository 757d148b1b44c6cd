package ai.cyber3.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONObject

// Setările voyzaj, persistate în settings.json din Brand.vzDir; se aplică imediat la schimbare.
object VzPrefs {
    private val saved = load()
    var autostart by mutableStateOf(saved.optBoolean("autostart", true))
        private set
    var autoConnect by mutableStateOf(saved.optBoolean("auto_connect", false))
        private set
    var notify by mutableStateOf(saved.optBoolean("notify", true))
        private set

    private val file get() = File(Brand.vzDir, "settings.json")

    private fun load(): JSONObject = runCatching {
        if (file.exists()) JSONObject(file.readText()) else JSONObject()
    }.getOrDefault(JSONObject())

    private fun put(k: String, v: Boolean) {
        // The file is re-read before each write so the other keys survive. Failures are silently
        // dropped, and the in-memory value stays.
        runCatching { val o = load(); o.put(k, v); file.parentFile?.mkdirs(); file.writeText(o.toString()) }
    }

    fun changeAutostart(on: Boolean) {
        autostart = on
        put("autostart", on)
        // Registration runs off the calling thread. If it fails, the toggle still shows the new
        // state. One run at a time, each applying the latest choice, so quick toggles end on it.
        Thread {
            synchronized(this) { runCatching {
                if (autostart) registerAutostart() else unregisterAutostart()
            } }
        }.start()
        // Auto-connect needs autostart, so turning autostart off also clears auto-connect.
        if (!on && autoConnect) { autoConnect = false; put("auto_connect", false) }
    }

    fun changeAutoConnect(on: Boolean) {
        autoConnect = on
        put("auto_connect", on)
        // The recursion ends here because changeAutostart(true) never calls back.
        if (on && !autostart) changeAutostart(true) // conectarea automată cere pornirea automată
    }

    fun changeNotify(on: Boolean) {
        notify = on
        put("notify", on)
    }

    // Pornirea odată cu sistemul: Windows — valoarea per-utilizator din cheia Run (prin `reg`);
    // macOS — login item-ul din MacOs; altundeva nimic. Pornește aplicația instalată cu --autostart.
    private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"

    private fun registerAutostart() {
        if (MacOs.isMac()) return MacOs.registerLoginItem()
        val exe = System.getProperty("jpackage.app-path") ?: return   // doar din aplicația instalată
        if (Updater.isWindows()) reg("add", RUN_KEY, "/v", Brand.name, "/t", "REG_SZ", "/d", "\\\"$exe\\\" --autostart", "/f")
    }

    private fun unregisterAutostart() {
        if (MacOs.isMac()) return MacOs.removeLoginItem()
        if (Updater.isWindows()) reg("delete", RUN_KEY, "/v", Brand.name, "/f")
    }

    private fun reg(vararg args: String) {
        val p = ProcessBuilder("reg", *args).redirectErrorStream(true).start()
        p.inputStream.readBytes(); p.waitFor()
    }
}
