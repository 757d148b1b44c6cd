package ai.cyber3.preview

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Scanare PC (Windows și macOS), multi-strat:
 *  1) Postură sistem (antivirus, Firewall, UAC, actualizări, criptare, sau echivalentele macOS) — probleme cu „Repară”
 *  2) Procese active ale calculatorului → verificate după hash (SHA-256)
 *  3) Locații uzuale (Downloads, Desktop, Temp, Startup) → aceleași fișiere executabile
 *  4) Scor 0-100 + rezumat; fiecare problemă are acțiune de remediere (Settings Windows / panoul macOS)
 *
 * Fișierele nu sunt atașate; doar hash-urile lor SHA-256 sunt date lui hashCheck.
 */
class PcScan {
    private val exts = setOf("exe", "dll", "msi", "scr", "bat", "ps1", "jar", "com", "cpl")
    private val maxFiles = 300

    suspend fun run(
        hashCheck: suspend (String) -> Boolean,
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ): PcResult = withContext(Dispatchers.IO) {
        val issues = mutableListOf<PcIssue>()

        // 1) Protection posture (one PowerShell call on Windows)
        onProgress(0.1f, if (MacOs.isMac()) t("Verific protecția macOS…") else t("Verific protecția Windows…"))
        // On macOS ps returns an empty string, so p is empty and every Windows check below finds
        // no key and raises nothing.
        // The checks below only flag explicit bad values. Unknown or missing values count as fine.
        val p = parse(ps(POSTURE_SCRIPT))
        // ---- macOS posture: equivalents via system tools (no PowerShell) ----
        if (MacOs.isMac()) issues += macPosture(onProgress)
        delay(150)
        // PowerShell prints booleans as "True"/"False". A missing key (Defender query failed) is
        // null and raises no issue.
        if (p["DEF_RT"] == "False") issues += PcIssue(t("Protecția în timp real e oprită"),
            t("Antivirusul sistemului nu protejează activ PC-ul. Pornește protecția în timp real."),
            Sev.HIGH, "ms-settings:windowsdefender", t("Deschide Securitate"))
        if (p["DEF_AV"] == "False") issues += PcIssue(t("Antivirusul e dezactivat"),
            t("Nu rulează niciun antivirus activ. Activează antivirusul sistemului sau alt AV."),
            Sev.HIGH, "ms-settings:windowsdefender", t("Activează"))
        // Values that don't parse as an integer are skipped. An age of 8 days or more is flagged.
        val sigAge = p["DEF_SIGAGE"]?.toIntOrNull()
        if (sigAge != null && sigAge > 7) issues += PcIssue(t("Definiții antivirus învechite"),
            String.format(t("Semnăturile antivirus au ~%d zile. Actualizează-le."), sigAge),
            Sev.MEDIUM, "ms-settings:windowsdefender", t("Actualizează"))

        // 2) Firewall per profile
        if (!MacOs.isMac()) onProgress(0.22f, t("Verific Firewall-ul…"))
        for (prof in listOf("Domain", "Private", "Public")) {
            if (p["FW_$prof"] == "False") issues += PcIssue(String.format(t("Firewall oprit (%s)"), prof),
                String.format(t("Firewall-ul Windows e oprit pe profilul %s. Pornește-l."), prof),
                Sev.HIGH, "ms-settings:windowsdefender", t("Activează Firewall"))
        }

        // 3) UAC + last update + BitLocker
        if (!MacOs.isMac()) onProgress(0.3f, t("Verific UAC și actualizările…"))
        // An absent EnableLUA value yields "UAC=", parsed as an empty string, so only an explicit
        // 0 counts.
        if (p["UAC"] == "0") issues += PcIssue(t("Controlul contului (UAC) e oprit"),
            t("Aplicațiile pot face modificări fără confirmare. Reactivează UAC."),
            Sev.MEDIUM, "UserAccountControlSettings.exe", t("Activează UAC"))
        // The value is in months, not days. For example, an update 4 calendar months ago gives 4,
        // which is over 3 and raises the issue.
        p["LASTUPDATE"]?.let { last ->
            val months = monthsSince(last)
            if (months != null && months > 3) issues += PcIssue(t("Actualizări Windows întârziate"),
                String.format(t("Ultima actualizare are ~%d luni. Verifică Windows Update."), months),
                Sev.MEDIUM, "ms-settings:windowsupdate", t("Verifică update"))
        }
        // The catch branch writes "Unknown", which never equals "Off", so a failed BitLocker query
        // raises no issue.
        if (p["BITLOCKER"] == "Off") issues += PcIssue(t("Discul nu e criptat"),
            t("BitLocker e dezactivat pe C:. Datele nu sunt protejate dacă pierzi laptopul."),
            Sev.LOW, "ms-settings:deviceencryption", t("Criptează"))

        // 2+3) real malware scan: active processes + user/system app & install dirs
        val files = collectFiles()
        var scanned = 0; var mal = 0
        // Maps index i onto the 0.4–0.95 progress range, capped at 0.96, and reports every 8th
        // file. For example, i=150 of 300 gives 0.4+0.55*0.5=0.675.
        files.forEachIndexed { i, f ->
            scanned++
            if (i % 8 == 0) onProgress((0.4f + 0.55f * (i.toFloat() / files.size.coerceAtLeast(1))).coerceAtMost(0.96f),
                String.format(t("Scanez fișierele… (%d/%d)"), scanned, files.size))
            // A file that cannot be read is skipped but still counts in scanned.
            val sha = sha256(f) ?: return@forEachIndexed
            // Se verifică doar hash-ul, nu fișierul. A failing backend lookup counts as not malicious,
            // so network errors never produce findings.
            if (runCatching { hashCheck(sha) }.getOrDefault(false)) {
                mal++
                issues += PcIssue(String.format(t("Fișier malițios: %s"), f.name),
                    String.format(t("„%s” corespunde unei amenințări cunoscute din baza CYBER3.AI. Izolează-l (carantină)."), f.absolutePath),
                    Sev.HIGH, null, filePath = f.absolutePath)
            }
        }

        onProgress(0.99f, t("Calculez scorul…"))
        // Orders by Sev declaration order. The sort is stable, so issues of equal severity keep
        // the order they were found in. Both the score and the summary use this order.
        val sorted = issues.sortedBy { it.sev.ordinal }
        PcResult(score(sorted), sorted, scanned, mal, buildSummary(sorted, scanned, mal))
    }

    /** Sumarul verdictului PC: ce s-a scanat + ce s-a găsit + indicații imediate. */
    private fun buildSummary(issues: List<PcIssue>, scanned: Int, mal: Int): String {
        val b = StringBuilder()
        b.append(String.format(
            if (MacOs.isMac()) t("Am verificat protecția macOS (Gatekeeper, protecția sistemului, Firewall, actualizări, criptare) și am scanat %d fișiere de pe acest calculator (procese active, descărcări, aplicații și porniri automate).\n\n") else t("Am verificat protecția Windows (antivirus, Firewall, UAC, actualizări, criptare) și am scanat %d fișiere executabile de pe acest calculator (procese active și locații uzuale).\n\n"),
            scanned))
        if (issues.isEmpty()) {
            b.append(t("✓ Nu am sesizat probleme. Calculatorul tău e bine configurat.\n\n"))
            b.append(t("Indicații de menținere:\n"))
            b.append(if (MacOs.isMac()) t("• Ține macOS actualizat.\n") else t("• Ține Windows și antivirusul actualizate.\n"))
            b.append(if (MacOs.isMac()) t("• Păstrează Gatekeeper și Firewall-ul pornite.\n") else t("• Păstrează antivirusul și Firewall pornite.\n"))
            b.append(t("• Nu instala programe din surse necunoscute.\n"))
            b.append(t("• Rescanează periodic (ideal o dată la câteva ore)."))
        } else {
            b.append(String.format(t("Aspecte sesizate (%d):\n"), issues.size))
            issues.forEach { b.append("• ${it.title}\n") }
            if (mal > 0) b.append(String.format(t("\n⚠️ %d fișier(e) malițios(e) detectat(e) — pune-le în carantină / șterge-le imediat.\n"), mal))
            b.append(t("\nIndicații:\n"))
            if (mal > 0) b.append(t("• Șterge fișierele malițioase de mai sus.\n"))
            b.append(if (MacOs.isMac()) t("• Folosește butoanele „Repară” de la fiecare problemă — deschid Configurările de sistem.\n") else t("• Folosește butoanele „Repară” de la fiecare problemă — deschid setarea Windows potrivită.\n"))
            b.append(t("• După remediere, rescanează ca să confirmi scorul."))
        }
        return b.toString()
    }

    /**
     * Fixed penalties are subtracted from 100. One HIGH and two MEDIUM give 100-25-24=51, and five
     * HIGH give -25, clamped to 0.
     */
    private fun score(items: List<PcIssue>): Int {
        var s = 100
        // For example, two HIGH issues and one MEDIUM give 100 - 25 - 25 - 12 = 38. Four HIGH
        // issues reach the floor of 0.
        items.forEach { s -= when (it.sev) { Sev.HIGH -> 25; Sev.MEDIUM -> 12; Sev.LOW -> 5 } }
        return s.coerceIn(0, 100)
    }

    companion object {
        /** All protection-posture checks in ONE PowerShell call (name=value per line). */
        // Each line is KEY=value. PowerShell prints booleans as True/False, which is why the
        // checks compare against the string "False". A key that is missing because its try block
        // failed raises no issue.
        private const val POSTURE_SCRIPT = """${'$'}o=@()
try{${'$'}s=Get-MpComputerStatus;${'$'}o+='DEF_RT='+${'$'}s.RealTimeProtectionEnabled;${'$'}o+='DEF_AV='+${'$'}s.AntivirusEnabled;${'$'}o+='DEF_SIGAGE='+${'$'}s.AntivirusSignatureAge}catch{${'$'}o+='DEF_ERR=1'}
try{Get-NetFirewallProfile|%{${'$'}o+='FW_'+${'$'}_.Name+'='+${'$'}_.Enabled}}catch{${'$'}o+='FW_ERR=1'}
try{${'$'}o+='UAC='+(Get-ItemProperty 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Policies\System').EnableLUA}catch{}
try{${'$'}o+='LASTUPDATE='+(Get-HotFix|Sort-Object InstalledOn -Descending|Select-Object -First 1).InstalledOn.ToString('yyyy-MM-dd')}catch{}
try{${'$'}o+='BITLOCKER='+(Get-BitLockerVolume -MountPoint C: -ErrorAction Stop).ProtectionStatus}catch{${'$'}o+='BITLOCKER=Unknown'}
${'$'}o -join "`n""""
    }

    // -------- File collection --------

    /** Files to hash: process executables + user/system install & download locations (recursive,
     *  bounded). macOS: bundles/executables instead of .exe; persistence dirs via launchd. */
    private fun collectFiles(): List<File> {
        if (MacOs.isMac()) return collectFilesMac()
        val home = System.getProperty("user.home") ?: ""
        val tmp = env("TEMP").ifBlank { env("TMP") }
        val appdata = env("APPDATA"); val local = env("LOCALAPPDATA")
        val pd = env("ProgramData"); val pub = env("PUBLIC")
        // Keyed by absolute path, so a running executable also found in a scanned folder is hashed
        // once. Insertion order keeps process executables first.
        val out = LinkedHashMap<String, File>()
        // 1) Active processes (the thing running right now)
        runCatching {
            // Process executables are not filtered by extension and may be up to 500 MiB. Once the
            // cap is reached the remaining processes are only skipped, not iterated away.
            ProcessHandle.allProcesses().forEach { ph ->
                if (out.size >= maxFiles) return@forEach
                val cmd = ph.info().command().orElse(null) ?: return@forEach
                val f = File(cmd)
                // Empty files and files over 500 MiB are not hashed.
                if (f.isFile && f.length() in 1..500L * 1024 * 1024) out.putIfAbsent(f.absolutePath, f)
            }
        }
        // 2) Where malware actually lands (bounded recursion)
        // Unset or blank environment variables drop their root. Only roots that exist as
        // directories are walked.
        val roots = listOfNotNull(
            File(home, "Downloads"),                                            // browser/email downloads
            File(home, "Desktop"),
            File(home, "Documents"),
            if (pub.isNotBlank()) File(pub, "Downloads") else null,             // shared Public Downloads
            if (tmp.isNotBlank()) File(tmp) else null,                          // %TEMP% (droppers, installers)
            if (local.isNotBlank()) File(local, "Temp") else null,              // LocalAppData temp
            if (appdata.isNotBlank()) File(appdata) else null,                  // per-user installs/persistence
            if (local.isNotBlank()) File(local) else null,                      // LocalAppData (Programs/)
            if (pd.isNotBlank()) File(pd) else null,                            // machine-wide ProgramData
            if (appdata.isNotBlank()) File(appdata, "Microsoft\\Windows\\Start Menu\\Programs\\Startup") else null,
            if (pd.isNotBlank()) File(pd, "Microsoft\\Windows\\Start Menu\\Programs\\Startup") else null, // autostart persistence
        ).filter { it.isDirectory }
        for (r in roots) {
            if (out.size >= maxFiles) break          // honor the global cap across roots
            // The remaining count is fixed before the walk. Paths already in out still use up
            // take(), so a root can add fewer than remaining.
            val remaining = (maxFiles - out.size).coerceAtLeast(0)
            // maxDepth(2) covers the root, its children and grandchildren; folder files are limited
            // to 200 MiB. Unreadable directories are silently skipped.
            r.walkTopDown().maxDepth(2).onFail { _, _ -> }
                .filter { it.isFile && it.extension.lowercase() in exts && it.length() in 1..200L * 1024 * 1024 }
                .take(remaining)
                .forEach { out.putIfAbsent(it.absolutePath, it) }
        }
        return out.values.toList()
    }

    /**
     * Reads in 8 KiB chunks so large files aren't loaded whole. Returns 64 lowercase hex
     * characters, or null on any read failure.
     */
    private fun sha256(f: File): String? = runCatching {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins -> val buf = ByteArray(8192); var r = ins.read(buf)
            while (r >= 0) { md.update(buf, 0, r); r = ins.read(buf) } }
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    // ── PowerShell runner + parse ─────────────────────────────────────────────

    /**
     * Any launch or read failure yields an empty string, which parses to an empty map, so every
     * posture check adds no issue.
     */
    private fun ps(cmd: String): String = if (MacOs.isMac()) "" else runCatching {
        // Output is drained on its own thread while waitFor runs, so a full pipe can't block
        // PowerShell until the timeout. The daemon flag keeps a stuck reader from holding the
        // JVM open.
        val p = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", cmd)
            .redirectErrorStream(true).start()
        val sb = StringBuilder()
        val reader = Thread {
            runCatching { p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { sb.append(it).append('\n') } }
        }.apply { isDaemon = true; start() }
        // Waits at most 25 s (a hung scan never freezes the UI), then kills the process. The reader
        // gets 2 s more, so output may be partial and parse keeps whatever lines arrived.
        if (!p.waitFor(25, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly()
        reader.join(2000)
        sb.toString().trim()
    }.getOrDefault("")

    /**
     * Splits at the first '=' only, so values keep any later '='. Lines without '=' or starting
     * with '=' are dropped. For a repeated key the last line wins.
     */
    private fun parse(s: String): Map<String, String> = s.lines().mapNotNull { ln ->
        val i = ln.indexOf('='); if (i > 0) ln.substring(0, i).trim() to ln.substring(i + 1).trim() else null
    }.toMap()

    /**
     * Counts whole calendar months and ignores the day. For example, month 1 of year Y checked in
     * month 4 of year Y gives 3, which is not flagged, and month 5 would give 4. Calendar.MONTH is
     * zero-based, hence the +1. Malformed input gives null.
     */
    private fun monthsSince(yyyyMmDd: String): Int? = runCatching {
        val y = yyyyMmDd.split("-")[0].toInt(); val m = yyyyMmDd.split("-")[1].toInt()
        val c = java.util.Calendar.getInstance()
        (c.get(java.util.Calendar.YEAR) * 12 + c.get(java.util.Calendar.MONTH) + 1) - (y * 12 + m)
    }.getOrNull()

    private fun env(k: String) = System.getenv(k) ?: ""

    // -------- macOS branch --------

    /** macOS protection posture (equivalents of Defender/Firewall/UAC/BitLocker via the OS). */
    private fun macPosture(onProgress: (Float, String) -> Unit): List<PcIssue> {
        val out = mutableListOf<PcIssue>()
        val sec = "x-apple.systempreferences:com.apple.preference.security"
        val upd = "x-apple.systempreferences:com.apple.Software-Update-Settings.extension"
        if (MacOs.sh("/usr/sbin/spctl", "--status").contains("assessments disabled"))
            out += PcIssue(t("Gatekeeper e oprit"),
                t("macOS nu mai verifică aplicațiile descărcate înainte să le deschidă. Pornește Gatekeeper din Confidențialitate și securitate."),
                Sev.HIGH, sec, t("Deschide Securitate"))
        if (MacOs.sh("/usr/bin/csrutil", "status").contains("status: disabled"))
            out += PcIssue(t("Protecția integrității sistemului e oprită"),
                t("SIP e dezactivat: programele pot modifica fișierele de sistem. Reactivează-l din modul Recuperare (csrutil enable)."),
                Sev.HIGH)
        onProgress(0.22f, t("Verific Firewall-ul…"))
        if (MacOs.sh("/usr/libexec/ApplicationFirewall/socketfilterfw", "--getglobalstate").contains("State = 0"))
            out += PcIssue(t("Firewall-ul macOS e oprit"),
                t("Conexiunile primite nu sunt filtrate. Pornește Firewall-ul din Configurări › Rețea."),
                Sev.MEDIUM, "$sec?Firewall", t("Activează Firewall"))
        onProgress(0.3f, t("Verific actualizările și criptarea…"))
        // If the key is absent, defaults prints an error rather than "0", so no issue is raised.
        if (readUpdateDefault("AutomaticCheckEnabled") == "0")
            out += PcIssue(t("Verificarea automată a actualizărilor e oprită"),
                t("macOS nu mai caută singur actualizări. Pornește actualizările automate."),
                Sev.MEDIUM, upd, t("Verifică update"))
        if (readUpdateDefault("CriticalUpdateInstall") == "0")
            out += PcIssue(t("Actualizările de securitate automate sunt oprite"),
                t("Răspunsurile de securitate și fișierele de sistem nu se mai instalează singure. Reactivează-le."),
                Sev.MEDIUM, upd, t("Actualizează"))
        if (MacOs.sh("/usr/bin/fdesetup", "status").contains("FileVault is Off"))
            out += PcIssue(t("Discul nu e criptat"),
                t("FileVault e dezactivat. Datele nu sunt protejate dacă pierzi laptopul."),
                Sev.LOW, "$sec?FDE", t("Criptează"))
        return out
    }

    private fun readUpdateDefault(key: String): String = MacOs.sh(
        "/usr/bin/defaults", "read", "/Library/Preferences/com.apple.SoftwareUpdate", key).trim()

    /** macOS file set to hash: executables of active processes (minus OS binaries), launchd
     *  persistence targets, and bounded recursion of downloads/installed apps/tmp. */
    private fun collectFilesMac(): List<File> {
        val home = System.getProperty("user.home") ?: ""
        val out = LinkedHashMap<String, File>()
        fun add(f: File) {
            // All macOS paths go through here, so the cap and the 1 B–500 MiB size limit apply to
            // processes, launchd targets and walks alike.
            if (out.size < maxFiles && f.isFile && f.length() in 1..500L * 1024 * 1024)
                out.putIfAbsent(f.absolutePath, f)
        }
        val sysPrefix = listOf("/System/", "/usr/bin/", "/usr/sbin/", "/usr/libexec/", "/bin/", "/sbin/", "/Library/Apple/")
        // 1) processes — skip Apple's own binaries
        runCatching {
            ProcessHandle.allProcesses().forEach { ph ->
                val cmd = ph.info().command().orElse(null) ?: return@forEach
                if (sysPrefix.none { cmd.startsWith(it) }) add(File(cmd))
            }
        }
        // 2) launchd persistence targets
        for (dir in listOf(File(home, "Library/LaunchAgents"), File("/Library/LaunchAgents"), File("/Library/LaunchDaemons"))) {
            // At most 60 plists per directory are read, to bound the number of plutil calls.
            dir.listFiles { f -> f.isFile && f.name.endsWith(".plist") }?.take(60)?.forEach { pl ->
                val prog = plistProgram(pl)
                if (prog.isNotEmpty() && sysPrefix.none { prog.startsWith(it) }) add(File(prog))
            }
        }
        // 3) bounded recursion — bundles/executables instead of .exe
        val exts = setOf("dmg", "pkg", "mpkg", "command", "sh", "scpt", "jar")
        fun isApp(f: File) = f.isDirectory && f.name.endsWith(".app", true)
        fun addApp(app: File) {
            // Strips the four-character ".app" suffix, matched case-insensitively in isApp, to get
            // the bundle's name. A file with that name is sorted first among up to 4 executables.
            val main = app.name.dropLast(4)
            File(app, "Contents/MacOS").listFiles()?.filter { it.isFile }
                ?.sortedBy { if (it.name == main) 0 else 1 }?.take(4)?.forEach(::add)
        }
        fun scan(d: File, depth: Int) {
            if (!d.isDirectory || out.size >= maxFiles) return
            // This bounds the entries taken from the walk. Bundles added in onEnter are not
            // counted, so add() still enforces the cap.
            val r = (maxFiles - out.size).coerceAtLeast(0)
            // Bundles met before the depth limit are handled in onEnter and not descended into.
            // Bundles at the limit come out as entries and are handled by the filter.
            d.walkTopDown().maxDepth(depth)
                .onEnter { dir -> if (isApp(dir)) { addApp(dir); false } else true }
                .onFail { _, _ -> }
                .filter { f -> isApp(f) || (f.isFile && (f.extension.lowercase() in exts ||
                        (f.extension.isEmpty() && f.canExecute()))) }
                .take(r).forEach { if (it.isDirectory) addApp(it) else add(it) }
        }
        // User folders are walked two levels deep. The temp and Applications folders are walked
        // only one level.
        for (n in listOf("Downloads", "Desktop", "Documents")) scan(File(home, n), 2)
        scan(File("/tmp"), 1)
        System.getProperty("java.io.tmpdir")?.let { scan(File(it), 1) }
        scan(File(home, "Applications"), 1)
        scan(File("/Applications"), 1)
        return out.values.toList()
    }

    /** First ProgramArguments entry (or Program) of a launchd plist, via plutil — no plist parser. */
    private fun plistProgram(pl: File): String {
        for (key in listOf("ProgramArguments.0", "Program")) {
            val v = MacOs.sh("/usr/bin/plutil", "-extract", key, "raw", "-o", "-", pl.absolutePath, tmo = 3)
                .lines().firstOrNull()?.trim().orEmpty()
            // Accepts only absolute paths. Error text from plutil contains ": " and is rejected,
            // so the next key is tried.
            if (v.startsWith("/") && ": " !in v) return v
        }
        return ""
    }
}
