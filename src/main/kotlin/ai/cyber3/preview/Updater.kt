package ai.cyber3.preview

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Verificare versiune noua (/v1/desktop) si instalare auto-update; pe macOS prin helper. */
object Updater {
    private val EDGE = "https://updates.example"
    private val dir get() = if (MacOs.isMac()) MacOs.supportDir else Brand.programData

    /**
     * Without the jpackage property this returns "dev".
     */
    fun current(): String = System.getProperty("jpackage.app-version") ?: "dev"
    fun isWindows(): Boolean = System.getProperty("os.name")?.lowercase()?.contains("win") == true
    /** Windows ps1 sau macOS helper. */
    fun autoUpdateSupported(): Boolean = isWindows() || MacOs.isMac()

    fun newer(a: String, b: String): Boolean {
        // Non-digits are stripped per segment and an empty segment counts as 0, so "1.10" vs
        // "1.9-beta" compares [1,10] to [1,9] and returns true.
        val x = a.split(".").map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
        // Missing trailing segments count as 0, so "1.2" and "1.2.0" are equal and the result is
        // false.
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = (x.getOrElse(i) { 0 }) - (y.getOrElse(i) { 0 })
            if (d != 0) return d > 0
        }
        return false
    }

    data class Latest(val version: String, val notes: String)

    /** {version,notes} per build (vz vs vpn, mac vs restul). null la orice eroare. */
    fun latest(): Latest? = runCatching {
        val path = if (IS_VZ) {
            if (MacOs.isMac()) "/v1/desktop/latest-vz-mac" else "/v1/desktop/latest-vz"
        } else {
            if (MacOs.isMac()) "/v1/desktop/latest-mac" else "/v1/desktop/latest"
        }
        val c = (URL(serverUrl("$EDGE$path")).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 15000; setRequestProperty("user-agent", Brand.userAgent)
        }
        try {
            if (c.responseCode !in 200..299) null
            else c.inputStream.bufferedReader(Charsets.UTF_8).readText().let {
                val o = JSONObject(it); Latest(o.optString("version"), o.optString("notes"))
            }.takeIf { it.version.isNotBlank() }
        } finally { c.disconnect() }
    }.getOrNull()

    /** macOS autoupdate persistent: helper-ul updater instalat si guardianul stie comanda update.cmd. */
    private fun macAutoUpdateInstalled(): Boolean {
        if (!MacOs.isMac() || !MacOs.guardianReady()) return false
        if (!File(dir, MacOs.helperInstalled("updater")).exists()) return false
        val g = File(dir, MacOs.helperInstalled("guardian"))
        return g.exists() && runCatching { g.readText().contains("update.cmd") }.getOrDefault(false)
    }

    /** Windows: task-ul programat Brand.updateTask instalat? Fara elevatie (existenta taskului = marker suficient). */
    fun autoTaskInstalled(): Boolean {
        if (MacOs.isMac()) return macAutoUpdateInstalled()
        if (!isWindows()) return false
        // The marker file skips the PowerShell query.
        if (File(dir, "autoupdate.task").exists()) return true
        return runCatching {
            val p = ProcessBuilder("powershell.exe", "-NoProfile", "-Command",
                "if (Get-ScheduledTask -TaskName '${Brand.updateTask}' -ErrorAction SilentlyContinue) { 'DA' } else { 'NU' }")
                .redirectErrorStream(true).start()
            // Output is read before waitFor. Only the "DA" marker means the task exists.
            val out = p.inputStream.bufferedReader(Charsets.UTF_8).readText(); p.waitFor()
            "DA" in out
        }.getOrDefault(false)
    }

    /** Guardianul persistent ruleaza si scriptul lui stie comanda update? */
    fun guardianCanUpdate(): Boolean {
        if (MacOs.isMac()) return macAutoUpdateInstalled()
        if (!isWindows() || !Vpn.guardianAlive()) return false
        val g = File(dir, "cyber3-guardian.ps1")
        return g.exists() && runCatching { g.readText().contains("update.cmd") }.getOrDefault(false)
    }

    /** updater-status.json curent (ultima rulare), sau null. */
    fun lastStatus(): JSONObject? = runCatching {
        val f = File(dir, "updater-status.json")
        // A leading byte-order mark would make JSONObject parsing fail, so it is trimmed first.
        if (f.exists()) JSONObject(f.readText().trimStart('\uFEFF')) else null
    }.getOrNull()

    /** Status-ul e de la o rulare noua? (fisierul modificat dupa sinceMs), altfel null (nu citim stari vechi). */
    fun statusAfter(sinceMs: Long): JSONObject? = runCatching {
        val f = File(dir, "updater-status.json")
        // Only a file written after sinceMs counts, so a status left by an earlier run is never
        // reported as the new result.
        if (f.exists() && f.lastModified() > sinceMs) lastStatus() else null
    }.getOrNull()

    /** Cere guardianului sa ruleze updateul acum (scrie update.cmd), fara UAC. */
    fun requestViaGuardian(): Boolean = runCatching {
        // The timestamp makes every request change the file's content. On macOS it goes under the
        // cmd subfolder.
        File(if (MacOs.isMac()) File(dir, "cmd") else dir, "update.cmd").writeText("update ${System.currentTimeMillis()}")
        true
    }.getOrDefault(false)

    /** Instaleaza guardianul persistent (+ updates). Win: un prompt UAC (scripturile extrase aici). Mac: setup elevat prin Vpn. Intoarce null ok, altfel mesajul de eroare. */
    fun installAutoUpdate(runNow: Boolean): String? {
        if (MacOs.isMac()) {
            val r = Vpn.runElevatedSetup()
            // Update is requested only when setup succeeded.
            if (r == null && runNow) requestViaGuardian()
            return r
        }
        if (!isWindows()) return "windows_only"
        val tmp = File(System.getenv("TEMP") ?: System.getProperty("java.io.tmpdir"))
        val files = listOf("cyber3-guardian.ps1", "cyber3-setup-elevated.ps1", "cyber3-updater.ps1")
        try {
            files.forEach { res ->
                val s = Updater::class.java.getResourceAsStream("/$res") ?: return "resursa lipsă: $res"
                File(tmp, res).writeBytes(s.use { it.readBytes() })
            }
        } catch (e: Throwable) { return "extract: ${e.message ?: "eroare"}" }
        val setup = File(tmp, "cyber3-setup-elevated.ps1").absolutePath
        // files[0] is the guardian and files[2] the updater, so reordering the list changes which
        // script goes to which argument.
        val args = "-NoProfile -ExecutionPolicy Bypass -File \"$setup\" -Guardian \"${File(tmp, files[0]).absolutePath}\" " +
            "-Updater \"${File(tmp, files[2]).absolutePath}\" -Brand ${Brand.name}${if (runNow) " -UpdateNow" else ""}"
        return runCatching {
            // apostroful se dubleaza in sirul PowerShell intre ghilimele simple
            // The outer shell exits with the elevated script's exit code, or 1 when it did not start.
            val ps = "\$p = Start-Process -FilePath 'powershell.exe' -Verb RunAs -WindowStyle Hidden -Wait -PassThru -ArgumentList '${args.replace("'", "''")}'; if (\$p) { exit \$p.ExitCode }; exit 1"
            val p = ProcessBuilder("powershell.exe", "-NoProfile", "-Command", ps).redirectErrorStream(true).start()
            // Output is drained before waitFor so the child can't block on a full pipe. Any
            // nonzero exit is reported as "refuzat".
            p.inputStream.readBytes(); if (p.waitFor() == 0) null else "refuzat"
        }.getOrElse { it.message ?: "eroare" }
    }

}
