package ai.cyber3.preview

import java.io.File
import java.net.InetAddress

/** Helpers macOS. */
object MacOs {
    fun isMac() = System.getProperty("os.name")?.lowercase()?.contains("mac") ?: false

    /** Directorul operational (poate fi suprascris prin proprietatea c3.supportDir). */
    val supportDir: File =
        File(System.getProperty("c3.supportDir") ?: "/Library/Application Support/${Brand.name}")

    /** Configureaza integrarea AWT: aspectul vine de la sistem, bara de meniu e cea a ecranului. */
    fun configureAwt() {
        System.setProperty("apple.awt.application.appearance", "system")
        System.setProperty("apple.laf.useScreenMenuBar", "true")
        System.setProperty("apple.awt.application.name", Brand.name)
    }

    /**
     * Deschide un URL / un fisier cu `open` al sistemului (optional cu aplicatia data). Cand [openHook] e setat,
     * il apeleaza pe acesta in locul comenzii reale.
     */
    @Volatile internal var openHook: ((String) -> Unit)? = null
    fun open(target: String, app: String? = null) {
        // The hook receives "app: target", or just the target when no app is given.
        openHook?.let { it((if (app != null) "$app: " else "") + target); return }
        runCatching {
            val cmd = if (app != null) listOf("open", "-a", app, target) else listOf("open", target)
            ProcessBuilder(cmd).redirectErrorStream(true).start()
        }
    }

    /* ---- Identitate stabila + OS ---- */

    private val loginItemLabel = if (Brand.isVz) "net.vpnzone.desktop.autostart" else "ai.cyber3.desktop.autostart"
    private val loginItemPref: File =
        File(System.getProperty("user.home") ?: ".",
            if (Brand.isVz) ".vpnzone/login-item" else ".cyber3-login-item")

    val helperPrefix: String = Brand.tmpPrefix

    val guardianLabel = if (Brand.isVz) "net.vpnzone.guardian" else "ai.cyber3.guardian"

    /** Primele 8 hex ale IOPlatformUUID. */
    fun platformUuidShort(): String? = runCatching {
        val p = ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
            .redirectErrorStream(true).start()
        // Output is read before waitFor so the process cannot block on a full pipe.
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        p.waitFor()
        // A 36-character hyphenated UUID loses its hyphens and is lowercased; the first 8 hex
        // digits remain.
        Regex("\"IOPlatformUUID\"\\s*=\\s*\"([0-9A-Fa-f-]{36})\"").find(out)?.groupValues?.get(1)
            ?.replace("-", "")?.lowercase()?.take(8)
    }.getOrNull()

    fun hostName(): String {
        val scut = runCatching {
            val p = ProcessBuilder("scutil", "--get", "ComputerName").redirectErrorStream(true).start()
            val s = p.inputStream.readBytes().toString(Charsets.UTF_8).trim()
            p.waitFor(); s.ifBlank { null }
        }.getOrNull()
        // Falls back to the network host name without ".local", then to "mac".
        return scut ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            ?.removeSuffix(".local") ?: "mac"
    }

    /**
     * Directorul cu binarele macOS ale aplicatiei: mai intai directorul de resurse al aplicatiei, iar daca
     * lipseste — arborele dev. Returneaza directorul care contine `wg`, sau null.
     */
    fun bundledBinDir(): File? {
        System.getProperty("compose.application.resources.dir")?.let {
            val dir = File(it)
            if (File(dir, "wg").exists()) return dir
        }
        val repoRelative = File("preview/resources/macos").takeIf { File(it, "wg").exists() }
            ?: File("resources/macos").takeIf { File(it, "wg").exists() }
        return repoRelative
    }

    /** Cand e setat, runAsAdmin il apeleaza in locul comenzii reale (cu numele scriptului). */
    @Volatile internal var adminHook: ((String) -> String?)? = null

    /**
     * Ruleaza scriptul ca root prin osascript (cererea nativa de parola admin), cu argumentele date.
     * Returneaza null la succes sau mesajul de eroare.
     */
    fun runAsAdmin(script: File, args: List<String>, prompt: String): String? = runCatching {
        adminHook?.let { return@runAsAdmin it(script.name) }
        // Each argument is single-quoted so paths with spaces stay one word; the whole line is
        // then escaped again to sit inside the AppleScript string.
        val shell = (listOf("/bin/bash", script.absolutePath) + args).joinToString(" ") { q(it) }
        val apple = "do shell script \"${esc(shell)}\" with administrator privileges with prompt \"${esc(prompt)}\""
        val p = ProcessBuilder("osascript", "-e", apple).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8).trim()
        // A non-zero exit, including when the user cancels the password prompt, returns the
        // captured output or a generic message.
        if (p.waitFor() == 0) null else out.ifBlank { "setup refuzat sau eșuat" }
    }.getOrElse { "setup: ${it.message ?: "eroare"}" }

    /**
     * Wraps the value in POSIX single quotes, turning each ' into '\'' (close, escaped quote,
     * reopen); for example, it's becomes 'it'\''s'.
     */
    private fun q(s: String) = "'" + s.replace("'", "'\\''") + "'"
    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    /** Ruleaza o comanda cu plafon de timp; intoarce iesirea (sau "" la eroare). */
    fun sh(cmd: Array<String>, timeoutSec: Long = 8): String = runCatching {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = StringBuilder()
        // A separate thread drains output while waitFor runs, so a chatty process cannot stall on
        // a full pipe until the timeout kills it.
        val reader = Thread { runCatching { p.inputStream.bufferedReader().forEachLine { out.append(it).appendLine() } } }
            .apply { isDaemon = true; start() }
        if (!p.waitFor(timeoutSec, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly()
        // Bounded join, so a killed process whose stream never closes cannot hold the caller past
        // about 1.5 s.
        reader.join(1500)
        out.toString().trim()
    }.getOrDefault("")
    @JvmName("shArgs") fun sh(vararg cmd: String, tmo: Long = 8): String = sh(arrayOf(*cmd), tmo)

    /** Min RTT din 3 ping-uri (null daca adresa nu e valida sau nu raspunde). */
    fun pingMinMs(ip: String): Double? {
        // Only hex digits, dots and colons, 3 to 45 characters, so the value cannot be taken as a
        // ping option.
        if (!ip.matches(Regex("^[0-9A-Fa-f.:]{3,45}$"))) return null
        // Three probes 0.2 s apart, each waiting 1500 ms, with a 6 s overall cap; the 9 s process
        // cap sits above that.
        val out = sh(arrayOf("/sbin/ping", "-n", "-q", "-c", "3", "-i", "0.2", "-W", "1500", "-t", "6", ip), 9)
        // From "round-trip min/avg/max/stddev = 12.3/14.0/..." this takes the first number, 12.3,
        // the minimum.
        return Regex("=\\s*([0-9.]+)/").find(out.substringAfter("round-trip", ""))?.groupValues?.get(1)?.toDoubleOrNull()
    }

    /**
     * Inregistreaza un LaunchAgent care porneste aplicatia la login, daca utilizatorul a optat pentru asta;
     * altfel il sterge.
     */
    fun registerLoginItem() {
        if (!loginItemWanted()) { removeLoginItem(); return }
        val app = installedAppPath() ?: return
        val label = loginItemLabel
        val f = loginItemFile()
        val dir = f.parentFile
        val body = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
    <key>Label</key><string>$label</string>
    <key>ProgramArguments</key>
    <array><string>/usr/bin/open</string><string>-g</string><string>-a</string><string>${xml(app)}</string><string>--args</string><string>--autostart</string></array>
    <key>RunAtLoad</key><true/>
    <key>ProcessType</key><string>Interactive</string>
</dict>
</plist>
"""
        // The plist is written only when missing or different, so an unchanged file is left alone.
        runCatching { if (!f.exists() || f.readText() != body) { dir.mkdirs(); f.writeText(body) } }
    }

    private fun loginItemFile(): File =
        File(File(System.getProperty("user.home") ?: ".", "Library/LaunchAgents"), "$loginItemLabel.plist")

    /** Bundle-ul instalat (`/Applications/X.app`) din care ruleaza jpackage — altfel null. */
    fun installedAppPath(): String? {
        val exe = System.getProperty("jpackage.app-path") ?: return null   // <X.app>/Contents/MacOS/<launcher>
        // "/Applications/X.app/Contents/MacOS/X" gives "/Applications/X.app"; a path without
        // ".app/" yields "" and so null.
        val path = exe.substringBefore(".app/", "").takeIf { it.isNotBlank() }?.plus(".app") ?: return null
        return path.takeIf { it.startsWith("/Applications/") }
    }

    fun loginItemWanted(): Boolean {
        if (Brand.isVz) return VzPrefs.autostart
        // A missing or unreadable preference means the item is wanted; only "0" turns it off.
        return runCatching { loginItemPref.readText().trim() != "0" }.getOrDefault(true)
    }

    fun setLoginItemWanted(on: Boolean) {
        runCatching { loginItemPref.parentFile?.mkdirs(); loginItemPref.writeText(if (on) "1" else "0") }
        if (on) registerLoginItem() else removeLoginItem()
    }

    fun removeLoginItem() {
        runCatching { loginItemFile().delete() }
    }

    /* ---- Contract scripturi de helper: maparea classpath -> instalat ---- */

    /** Numele resursei helperului in JAR (`<prefix>-<part>-mac.sh`). */
    fun helperResource(part: String) = "$helperPrefix-$part-mac.sh"

    /** Numele sub care se instaleaza helperul in [supportDir]. */
    fun helperInstalled(part: String) = "$helperPrefix-$part.sh"

    /** CYBER3.app e instalat? Cauta in /Applications, ~/Applications, apoi prin Spotlight (fara Cosul de gunoi). */
    fun cyber3AppPresent(): Boolean {
        val home = System.getProperty("user.home").orEmpty()
        if (File("/Applications/CYBER3.app").exists() || File(home, "Applications/CYBER3.app").exists()) return true
        val out = sh(arrayOf("/usr/bin/mdfind", "kMDItemCFBundleIdentifier == 'ai.cyber3.desktop'"), 4)
        // Matches inside the Trash do not count as installed.
        return out.lineSequence().any { it.trim().endsWith(".app") && "/.Trash/" !in it }
    }

    /** Au scripturile instalate acelasi continut ca cele din JAR? Scripturile care lipsesc din JAR sunt ignorate. */
    fun installedScriptsCurrent(): Boolean = listOf("guardian", "wg", "updater").all { part ->
        val res = helperResource(part); val ins = helperInstalled(part)
        // A script absent from the JAR counts as current.
        val bundled = MacOs::class.java.getResourceAsStream("/$res")?.use { it.readBytes() } ?: return@all true
        // An installed script that cannot be read counts as stale.
        val onDisk = runCatching { File(supportDir, ins).readBytes() }.getOrElse { return@all false }
        bundled.contentEquals(onDisk)
    }

    /** Tunelul celeilalte aplicatii e activ (vpn.json-ul ei contine "up":true)? */
    fun otherTunnelUp(): Boolean = runCatching {
        File("/Library/Application Support/${Brand.otherName}", "vpn.json").readText().contains("\"up\":true")
    }.getOrDefault(false)

    /** Exista un .app cu acest nume (in /Applications sau ~/Applications)? */
    fun appInstalled(name: String): Boolean {
        if (File("/Applications/$name.app").exists()) return true
        val home = System.getProperty("user.home").orEmpty()
        return File(home, "Applications/$name.app").exists()
    }

    /** Guardianul COMPLET e instalat si incarcat (sunt necesare binarele tunelului si serviciul launchd). */
    fun guardianReady(): Boolean {
        if (!(File(supportDir, "bin/wireguard-go").exists() && File(supportDir, "bin/wg").exists()
                    && File(supportDir, helperInstalled("guardian")).exists())) return false
        if (!installedScriptsCurrent()) return false   // scripturi instalate vechi → nu e gata
        return runCatching {
            // Exit code 0 means the service is loaded in the system domain; output is read only to
            // drain the pipe.
            val p = ProcessBuilder("launchctl", "print", "system/$guardianLabel")
                .redirectErrorStream(true).start()
            p.inputStream.readBytes()
            p.waitFor() == 0
        }.getOrDefault(false)
    }

    /* ---- Escape XML ---- */

    private fun xml(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
