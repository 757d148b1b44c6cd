package ai.cyber3.preview

import java.io.File

/**
 * Identitatea aplicației, aleasă la start din proprietatea de sistem `c3.brand`.
 * Un singur cod sursă servește ambele aplicații:
 *   • `c3.brand=vpnzone` → VZ   • orice altceva (sau lipsă) → CYBER3 (valoarea implicită).
 */
internal object Brand {
    /**
     * Only the exact, case-sensitive value "vpnzone" selects VZ; an absent property falls back to
     * "cyber3".
     */
    val isVz: Boolean = (System.getProperty("c3.brand") ?: "cyber3") == "vpnzone"

    /** Numele de afișat + identificatorul de stocare. */
    val name: String = if (isVz) "VPNZONE" else "CYBER3"

    /** Identificator stabil al aplicației — independent de afișare. */
    val appId: String = if (isVz) "vpnzone-desktop" else "cyber3-desktop"

    // — Stocare & proces —
    val programData: File = File(System.getenv("ProgramData") ?: "C:\\ProgramData", name)
    val guardianTask: String = "$name Guardian"
    val updateTask: String = "$name AutoUpdate"
    val tunnel: String = "$name-VPN"
    /**
     * Name of the paired application's tunnel, built the same way as tunnel but from the other
     * brand.
     */
    val otherTunnel: String = (if (isVz) "CYBER3" else "VPNZONE") + "-VPN"
    val otherName: String = if (isVz) "CYBER3" else "VPNZONE"               // aplicația pereche
    val lockName: String = if (isVz) "vpnzone-desktop.lock" else "cyber3-desktop.lock"
    val tmpPrefix: String = if (isVz) "vpnzone" else "cyber3"

    // — Profil —
    // CYBER3 folosește căile `~/.cyber3-*`. VZ trăiește în `~/.vpnzone/`.
    private val home = File(System.getProperty("user.home") ?: ".")
    val vzDir: File = File(home, ".vpnzone")
    val vpnCfgFile: File = if (isVz) File(vzDir, "vpn.json") else File(home, ".cyber3-vpn.json")
    val keyFile: File = if (isVz) File(vzDir, "key.txt") else File(home, ".cyber3-key.txt")
    val accountFile: File = if (isVz) File(vzDir, "account.json") else File(home, ".cyber3-account.json")
    val syncFile: File = if (isVz) File(vzDir, "sync.json") else File(home, ".cyber3-sync.json")
    val langFile: File = if (isVz) File(vzDir, "lang") else File(home, ".cyber3-lang")

    // — Identitate anonimă —
    val uidPrefix: String = if (isVz) "dtvz-" else "dt-"

    /** Agentul HTTP al aplicației, cu versiunea curentă. */
    val userAgent: String get() = (if (isVz) "VPNZONE-Desktop/" else "CYBER3-App-Desktop/") + Updater.current()

    /** Dacă pe mașină există instalată aplicația CYBER3 (executabilul din `Program Files\CYBER3`). */
    fun cyber3Installed(): Boolean = File("C:\\Program Files\\CYBER3\\CYBER3.exe").exists()

    /**
     * Migrare unică: dacă e VZ și CYBER3 nu e instalat, fișierele de profil `~/.cyber3-*` care
     * lipsesc în `~/.vpnzone/` sunt copiate acolo, apoi migrarea se marchează ca făcută.
     */
    fun migrateVzProfileOnce() {
        // Migration runs only for VZ, and only when CYBER3.exe is absent at the fixed Program
        // Files path.
        if (!isVz || cyber3Installed()) return
        // Without user.home there is nothing to migrate, unlike the home field, which falls back
        // to ".".
        val home = File(System.getProperty("user.home") ?: return)
        val flag = File(vzDir, "profil-migrat")
        // The flag makes this run once. It is written only after every copy succeeds, so a failure
        // swallowed by runCatching leaves it unset and the next start retries.
        if (flag.exists()) return
        runCatching {
            vzDir.mkdirs()
            listOf(".cyber3-key.txt" to keyFile, ".cyber3-account.json" to accountFile,
                ".cyber3-sync.json" to syncFile, ".cyber3-lang" to langFile).forEach { (old, new) ->
                val src = File(home, old)
                // Existing VZ files are never overwritten, so values already saved under
                // ~/.vpnzone win.
                if (src.exists() && !new.exists()) new.writeText(src.readText())
            }
            flag.writeText("1")
        }
    }
}
