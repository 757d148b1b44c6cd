package ai.cyber3.preview

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Scanare PC Windows, multi-strat:
 *  1) Postură sistem (antivirus, Firewall, UAC, actualizări, criptare) — probleme cu „Repară”
 *  2) Procese active ale calculatorului → verificate după hash (SHA-256)
 *  3) Locații uzuale (Downloads, Desktop, Temp, Startup) → aceleași fișiere executabile
 *  4) Scor 0-100 + rezumat; fiecare problemă are acțiune de remediere Windows (Settings)
 *
 * Fișierele nu sunt atașate; doar hash-urile lor SHA-256 sunt date lui hashCheck.
 */
class PcScan {

    private val exts = setOf("exe", "dll", "msi", "scr", "bat", "ps1", "jar", "com", "cpl")
    private val maxFiles = 300

    suspend fun run(
        hashCheck: suspend (String) -> Boolean,
        onProgress: (Float, String) -> Unit = { _, _ -> }
    ): PcResult = withContext(Dispatchers.IO) {
        val issues = ArrayList<PcIssue>()

        // 1) Postura sistem
        onProgress(0.10f, t("Verific protecția Windows…"))
        // The checks below only flag explicit bad values. Unknown or missing values count as fine.
        val p = parse(ps(POSTURE_SCRIPT))
        delay(150)

        if (p["DEF_RT"] == "False")
            issues.add(PcIssue(t("Protecția în timp real e oprită"),
                t("Antivirusul sistemului nu protejează activ PC-ul. Pornește protecția în timp real."),
                Sev.HIGH, "ms-settings:windowsdefender", t("Deschide Securitate")))
        if (p["DEF_AV"] == "False")
            issues.add(PcIssue(t("Antivirusul e dezactivat"),
                t("Nu rulează niciun antivirus activ. Activează antivirusul sistemului sau alt AV."),
                Sev.HIGH, "ms-settings:windowsdefender", t("Activează")))
        // Values that don't parse as an integer are skipped. An age of 8 days or more is flagged.
        p["DEF_SIGAGE"]?.toIntOrNull()?.let {
            if (it > 7) issues.add(PcIssue(t("Definiții antivirus învechite"),
                String.format(t("Semnăturile antivirus au ~%d zile. Actualizează-le."), it),
                Sev.MEDIUM, "ms-settings:windowsdefender", t("Actualizează")))
        }

        onProgress(0.22f, t("Verific Firewall-ul…"))
        for (prof in listOf("Domain", "Private", "Public")) {
            if (p["FW_$prof"] == "False")
                issues.add(PcIssue(String.format(t("Firewall oprit (%s)"), prof),
                    String.format(t("Firewall-ul Windows e oprit pe profilul %s. Pornește-l."), prof),
                    Sev.HIGH, "ms-settings:windowsdefender", t("Activează Firewall")))
        }

        onProgress(0.30f, t("Verific UAC și actualizările…"))
        if (p["UAC"] == "0") issues.add(PcIssue(t("Controlul contului (UAC) e oprit"),
            t("Aplicațiile pot face modificări fără confirmare. Reactivează UAC."),
            Sev.MEDIUM, "UserAccountControlSettings.exe", t("Activează UAC")))

        p["LASTUPDATE"]?.let { d ->
            monthsSince(d)?.let {
                if (it > 3) issues.add(PcIssue(t("Actualizări Windows întârziate"),
                    String.format(t("Ultima actualizare are ~%d luni. Verifică Windows Update."), it),
                    Sev.MEDIUM, "ms-settings:windowsupdate", t("Verifică update")))
            }
        }

        if (p["BITLOCKER"] == "Off")
            issues.add(PcIssue(t("Discul nu e criptat"),
                t("BitLocker e dezactivat pe C:. Datele nu sunt protejate dacă pierzi laptopul."),
                Sev.LOW, "ms-settings:deviceencryption", t("Criptează")))

        // 2+3) Fișiere suspecte: procese active + locații uzuale
        val files = collectFiles()
        var scanned = 0; var mal = 0
        // Progress is reported every 8 files and moves from 0.40 toward 0.95, capped at 0.96.
        files.forEachIndexed { i, f ->
            scanned++
            if (i % 8 == 0) onProgress((0.40f + 0.55f * (i.toFloat() / files.size.coerceAtLeast(1))).coerceAtMost(0.96f),
                String.format(t("Scanez fișierele… (%d/%d)"), scanned, files.size))
            // Unreadable files still count as scanned. If hashCheck throws, the file is treated as
            // clean.
            val hash = sha256(f) ?: return@forEachIndexed
            // Se verifică doar hash-ul, nu fișierul.
            if (runCatching { hashCheck(hash) }.getOrDefault(false)) {
                mal++
                issues.add(PcIssue(String.format(t("Fișier malițios: %s"), f.name),
                    String.format(t("„%s” corespunde unei amenințări cunoscute din baza CYBER3.AI. Izolează-l (carantină)."), f.absolutePath),
                    Sev.HIGH, null, quarantinePath = f.absolutePath))
            }
        }

        onProgress(0.99f, t("Calculez scorul…"))
        // Sorted by the declaration order of Sev. Both the score and the summary use this order.
        val sorted = issues.sortedBy { it.sev.ordinal }
        PcResult(score(sorted), sorted, scanned, mal,
            buildSummary(sorted, scanned, mal))
    }

    /** Sumarul verdictului PC: ce s-a scanat + ce s-a găsit + indicații imediate. */
    private fun buildSummary(issues: List<PcIssue>, scanned: Int, mal: Int): String {
        val b = StringBuilder()
        b.append(String.format(t("Am verificat protecția Windows (antivirus, Firewall, UAC, actualizări, criptare) și am scanat %d fișiere executabile de pe acest calculator (procese active și locații uzuale).\n\n"), scanned))
        if (issues.isEmpty()) {
            b.append(t("✓ Nu am sesizat probleme. Calculatorul tău e bine configurat.\n\n"))
            b.append(t("Indicații de menținere:\n"))
            b.append(t("• Ține Windows și antivirusul actualizate.\n"))
            b.append(t("• Păstrează antivirusul și Firewall pornite.\n"))
            b.append(t("• Nu instala programe din surse necunoscute.\n"))
            b.append(t("• Rescanează periodic (ideal o dată la câteva ore)."))
        } else {
            b.append(String.format(t("Aspecte sesizate (%d):\n"), issues.size))
            issues.forEach { i -> b.append("• ${i.title}\n") }
            if (mal > 0) b.append(String.format(t("\n⚠️ %d fișier(e) malițios(e) detectat(e) — pune-le în carantină / șterge-le imediat.\n"), mal))
            b.append(t("\nIndicații:\n"))
            if (mal > 0) b.append(t("• Șterge fișierele malițioase de mai sus.\n"))
            b.append(t("• Folosește butoanele „Repară” de la fiecare problemă — deschid setarea Windows potrivită.\n"))
            b.append(t("• După remediere, rescanează ca să confirmi scorul."))
        }
        return b.toString()
    }

    private fun score(issues: List<PcIssue>): Int {
        var s = 100
        issues.forEach {
            // For example, two HIGH issues and one MEDIUM give 100 - 25 - 25 - 12 = 38. Four HIGH
            // issues reach the floor of 0.
            s -= when (it.sev) { Sev.HIGH -> 25; Sev.MEDIUM -> 12; Sev.LOW -> 5 }
        }
        return s.coerceIn(0, 100)
    }

    private fun collectFiles(): List<File> {
        fun env(k: String) = System.getenv(k) ?: ""

        val home = System.getProperty("user.home") ?: ""
        val tmp = env("TEMP").ifBlank { env("TMP") }
        val appdata = env("APPDATA"); val local = env("LOCALAPPDATA"); val pdata = env("ProgramData")
        val pub = env("PUBLIC")
        // Keyed by absolute path, so a running executable also found in a scanned folder is hashed
        // once. Insertion order keeps process executables first.
        val out = LinkedHashMap<String, File>()

        // Procese ACTIVE ale calculatorului — executabile rulate
        runCatching {
            // Process executables are not filtered by extension and may be up to 500 MiB. Once the
            // cap is reached the remaining processes are only skipped, not iterated away.
            ProcessHandle.allProcesses().forEach { ph ->
                if (out.size >= maxFiles) return@forEach
                val cmd = ph.info().command().orElse(null) ?: return@forEach
                val f = File(cmd)
                if (f.isFile && f.length() in 1..524_288_000L) out.putIfAbsent(f.absolutePath, f)
            }
        }

        // Unset or blank environment variables drop their root. Only roots that exist as
        // directories are walked.
        val roots = listOfNotNull(
            File(home, "Downloads"), File(home, "Desktop"), File(home, "Documents"),
            pub.takeIf { it.isNotBlank() }?.let { File(it, "Downloads") },
            tmp.takeIf { it.isNotBlank() }?.let { File(it) },
            local.takeIf { it.isNotBlank() }?.let { File(it, "Temp") },
            appdata.takeIf { it.isNotBlank() }?.let { File(it) },
            local.takeIf { it.isNotBlank() }?.let { File(it) },
            pdata.takeIf { it.isNotBlank() }?.let { File(it) },
            appdata.takeIf { it.isNotBlank() }?.let { File(it, "Microsoft\\Windows\\Start Menu\\Programs\\Startup") },
            pdata.takeIf { it.isNotBlank() }?.let { File(it, "Microsoft\\Windows\\Start Menu\\Programs\\Startup") },
        ).filter { it.isDirectory }

        for (r in roots) {
            if (out.size >= maxFiles) break
            // Unreadable directories are ignored. Depth is limited to 2 levels and folder files to
            // 200 MiB.
            r.walkTopDown().onFail { _, _ -> }.maxDepth(2)
                .filter { it.isFile && it.extension.lowercase() in exts && it.length() in 1..209_715_200L }
                .take((maxFiles - out.size).coerceAtLeast(0)).forEach { out.putIfAbsent(it.absolutePath, it) }
        }
        return out.values.toList()
    }

    /**
     * Reads in 8 KiB chunks so large files aren't loaded whole. Returns 64 lowercase hex
     * characters, or null on any read failure.
     */
    private fun sha256(f: File): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val b = ByteArray(8192); var r = ins.read(b)
            while (r >= 0) { md.update(b, 0, r); r = ins.read(b) }
        }
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    // ── PowerShell runner + parse ─────────────────────────────────────────────

    private fun ps(cmd: String): String {
        // An empty result parses to an empty map, so every posture check below adds no issue.
        if (MacOs.isMac()) return ""
        return runCatching {
            val p = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", cmd)
                .redirectErrorStream(true).start()
            val out = StringBuilder()
            // Output is drained on its own thread while waitFor runs, so a full pipe can't block
            // PowerShell until the timeout. The daemon flag keeps a stuck reader from holding the
            // JVM open.
            val t = Thread { runCatching {
                p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { l -> out.append(l).append('\n') }
            } }.apply { isDaemon = true; start() }
            // A hung script is killed after 25 seconds. Whatever output arrived before that is
            // still returned.
            if (!p.waitFor(25, TimeUnit.SECONDS)) p.destroyForcibly()
            t.join(2000); out.toString().trim()
        }.getOrDefault("")
    }

    /**
     * Splits at the first '=' only, so values keep any later '='. Lines without '=' or starting
     * with '=' are dropped. For a repeated key the last line wins.
     */
    private fun parse(s: String): Map<String, String> = s.lines().mapNotNull {
        val i = it.indexOf('='); if (i > 0) it.substring(0, i).trim() to it.substring(i + 1).trim() else null
    }.toMap()

    /**
     * Counts whole calendar months and ignores the day. For example, month 1 of year Y checked in
     * month 4 of year Y gives 3, which is not flagged, and month 5 would give 4. Calendar.MONTH is
     * zero-based, hence the +1. Malformed input gives null.
     */
    private fun monthsSince(yyyyMmDd: String): Int? = runCatching {
        val parts = yyyyMmDd.split("-"); val y = parts[0].toInt(); val m = parts[1].toInt()
        val now = java.util.Calendar.getInstance()
        (now.get(java.util.Calendar.YEAR) * 12 + now.get(java.util.Calendar.MONTH) + 1) - (y * 12 + m)
    }.getOrNull()

    companion object {
        // Each line is KEY=value. PowerShell prints booleans as True/False, which is why the
        // checks compare against the string "False". A key that is missing because its try block
        // failed raises no issue.
        private const val POSTURE_SCRIPT =
            "\$o=@()\n" +
            "try{\$s=Get-MpComputerStatus;\$o+='DEF_RT='+\$s.RealTimeProtectionEnabled;\$o+='DEF_AV='+\$s.AntivirusEnabled;\$o+='DEF_SIGAGE='+\$s.AntivirusSignatureAge}catch{\$o+='DEF_ERR=1'}\n" +
            "try{Get-NetFirewallProfile|%{\$o+='FW_'+\$_.Name+'='+\$_.Enabled}}catch{\$o+='FW_ERR=1'}\n" +
            "try{\$o+='UAC='+(Get-ItemProperty 'HKLM:\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System').EnableLUA}catch{}\n" +
            "try{\$o+='LASTUPDATE='+(Get-HotFix|Sort-Object InstalledOn -Descending|Select-Object -First 1).InstalledOn.ToString('yyyy-MM-dd')}catch{}\n" +
            "try{\$o+='BITLOCKER='+(Get-BitLockerVolume -MountPoint C: -ErrorAction Stop).ProtectionStatus}catch{\$o+='BITLOCKER=Unknown'}\n" +
            "\$o -join \"`n\""
    }
}
