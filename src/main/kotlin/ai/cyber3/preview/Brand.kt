package ai.cyber3.preview

import java.io.File

/**
 * Identitatea aplicației, aleasă la start din proprietatea de sistem `c3.brand`.
 * Un singur cod sursă servește ambele aplicații:
 *   • `c3.brand=vpnzone` → VZ   • orice altceva (sau lipsă) → CYBER3 (valoarea implicită).
 */
object Brand {

    /**
     * true → build vpnzone; false → build cyber3. Only the exact, case-sensitive value "vpnzone" selects VZ; an absent property falls back to
     * "cyber3".
     */
    val isVz: Boolean = (System.getProperty("c3.brand") ?: "cyber3") == "vpnzone"

    /** Numele de afișat + identificatorul de stocare. */
    val name: String = if (isVz) "VPNZONE" else "CYBER3"

    /** Identificator stabil al aplicației — independent de afișare. */
    val appId: String = if (isVz) "vpnzone-desktop" else "cyber3-desktop"

    // — Stocare & proces —
    /** Folder de date: <ProgramData>\<name> (implicit C:\ProgramData). */
    val programData: File = File(System.getenv("ProgramData") ?: "C:\\ProgramData", name)

    /** Numele task-ului Guardian din scheduler. */
    val guardianTask: String = "$name Guardian"

    /** Numele task-ului AutoUpdate din scheduler. */
    val updateTask: String = "$name AutoUpdate"

    /** Numele tunelului propriu. */
    val tunnel: String = "$name-VPN"

    /**
     * Name of the paired application's tunnel, built the same way as tunnel but from the other
     * brand.
     */
    val otherTunnel: String = (if (isVz) "CYBER3" else "VPNZONE") + "-VPN"

    /** Numele brandului celuilalt build. */
    val otherName: String = if (isVz) "CYBER3" else "VPNZONE"               // aplicația pereche

    /** Numele fișierului lock single-instance. */
    val lockName: String = if (isVz) "vpnzone-desktop.lock" else "cyber3-desktop.lock"

    /** Prefix pentru fișierele temporare. */
    val tmpPrefix: String = if (isVz) "vpnzone" else "cyber3"

    // — Profil —
    // CYBER3 folosește căile `~/.cyber3-*`. VZ trăiește în `~/.vpnzone/`.
    /**
     * Without user.home this resolves to the working directory, and every per-user file below
     * lands there.
     */
    private val home = File(System.getProperty("user.home") ?: ".")

    /** Folder dedicat build-ului vpnzone. */
    val vzDir: File = File(home, ".vpnzone")

    /**
     * The cyber3 build keeps dotfiles directly in home; vpnzone keeps them in vzDir, seeded by
     * migrateVzProfileOnce.
     */
    val vpnCfgFile: File = if (isVz) File(vzDir, "vpn.json") else File(home, ".cyber3-vpn.json")
    val keyFile: File = if (isVz) File(vzDir, "key.txt") else File(home, ".cyber3-key.txt")
    val accountFile: File = if (isVz) File(vzDir, "account.json") else File(home, ".cyber3-account.json")
    val syncFile: File = if (isVz) File(vzDir, "sync.json") else File(home, ".cyber3-sync.json")
    val langFile: File = if (isVz) File(vzDir, "lang") else File(home, ".cyber3-lang")

    // — Identitate anonimă —
    /** Prefix pentru UID-ul anonim, distinct pe fiecare build. */
    val uidPrefix: String = if (isVz) "dtvz-" else "dt-"

    /** Agentul HTTP al aplicației, cu versiunea curentă. */
    val userAgent: String
        get() = (if (isVz) "VPNZONE-Desktop/" else "CYBER3-App-Desktop/") + Updater.current()

    /** Dacă pe mașină există instalată aplicația CYBER3 (executabilul din `Program Files\CYBER3`). */
    fun cyber3Installed(): Boolean =
      if (MacOs.isMac()) MacOs.cyber3AppPresent() else File("C:\\Program Files\\CYBER3\\CYBER3.exe").exists()

    /**
     * Migrare unică: dacă e VZ și CYBER3 nu e instalat, fișierele de profil `~/.cyber3-*` care
     * lipsesc în `~/.vpnzone/` sunt copiate acolo, apoi migrarea se marchează ca făcută.
     */
    fun migrateVzProfileOnce() {
        // Migration runs only for VZ, and only when CYBER3 is absent (CYBER3.exe at the fixed Program
        // Files path); an installed CYBER3 keeps its ~/.cyber3-* files and nothing is copied or flagged.
        if (!isVz || cyber3Installed()) return
        // Unlike the home field, there is no "." fallback here; without user.home the flag is not
        // written, so a later call tries again.
        val home = System.getProperty("user.home") ?: return
        val flag = File(vzDir, "profil-migrat")
        // The flag makes this run once: once it exists, later calls return before any file is read. It is written only after every copy succeeds, so a failure
        // swallowed by runCatching leaves it unset and the next start retries.
        if (flag.exists()) return
        runCatching {
            vzDir.mkdirs()
            listOf(".cyber3-key.txt" to keyFile, ".cyber3-account.json" to accountFile,
                   ".cyber3-sync.json" to syncFile, ".cyber3-lang" to langFile)
                .forEach { (old, dst) ->
                    val o = File(home, old)
                    // An existing destination (a value already saved under ~/.vpnzone) always wins; the
                    // source is copied as text and never deleted.
                    if (o.exists() && !dst.exists()) dst.writeText(o.readText())
                }
            // Reached only if every copy succeeded; any exception skips the flag, so migration
            // retries on the next call.
            flag.writeText("1")
        }
    }
}

/** Scurtătură pentru `Brand.isVz` (fixat la start din `c3.brand`). */
internal val IS_VZ: Boolean get() = Brand.isVz
