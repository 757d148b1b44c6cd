/*
 * Builds the tool screens: PC scan with file quarantine, network scan with its account-upload
 * status, backup to a chosen destination, host-isolation status, and browser-extension setup. Most
 * screens read scanning flags, progress and nullable results from the shared AppState. From these
 * they choose between a progress bar, a start button and the result view, and their buttons call
 * back into the state's functions. The PC screen moves flagged files into a quarantine folder
 * under the user's home itself, and remembers what it isolated only in local composition state.
 * The isolation screen polls the isolation state every three seconds while shown. The browser
 * screen only locates the extension folder and opens browser pages for each platform.
 */
package ai.cyber3.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Ecranele-unelte: scanare PC (cu carantină), Global Scan, Backup, Izolare, Protecție browser.

private fun sevColor(s: Sev): Color = when (s) { Sev.HIGH -> C3.Danger; Sev.MEDIUM -> C3.Warn; Sev.LOW -> C3.Muted }

/** Bară de progres 0..1 + eticheta pasului curent. */
@Composable
private fun C3Progress(p: Float, label: String) {
    // The outer box is the full-width track and the inner box is the filled part drawn over it.
    Box(Modifier.fillMaxWidth().height(8.dp).background(C3.CardSoft, C3.Shape)) {
        // The fraction is clamped before use. For example, p = 0.4 fills 40% of the width, a value
        // above 1 fills it completely, and a negative value leaves it empty.
        Box(Modifier.fillMaxWidth(p.coerceIn(0f, 1f)).height(8.dp).background(C3.Blue, C3.Shape))
    }
    C3Text(label, 13, C3.Muted)
}

/** O constatare (PC sau rețea): titlul în culoarea severității + detaliul; [actions] = butoanele ei. */
@Composable
private fun IssueCard(i: PcIssue, actions: @Composable () -> Unit = {}) = C3Card {
    // The title colour comes from the severity: HIGH maps to danger, MEDIUM to warning and LOW to
    // muted.
    C3Text(i.title, 15, sevColor(i.sev), bold = true)
    C3Text(i.detail, 13, C3.Muted)
    // The actions go into a row, so callers can emit several buttons side by side; by default the
    // row is empty.
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { actions() }
}

// ── Scanare PC ──────────────────────────────────────────────────────────────

/** Dosarul de carantină — același pe care îl numără SocAgent. */
private fun quarantineDir() = File(System.getProperty("user.home"), "CYBER3-Quarantine")

/** Mută fișierul suspect în ~/CYBER3-Quarantine (nume prefixat cu ora, ca să nu se suprascrie); true dacă a reușit. */
internal fun quarantine(path: String): Boolean = runCatching {
    // Any exception from here on, such as a missing source file or a failed move, is caught by
    // runCatching and turns into false.
    val f = File(path)
    // mkdirs runs on every call, so the folder is created on first use. The millisecond prefix
    // keeps names apart; for example, setup.exe moved at time 1000 becomes 1000-setup.exe, and a
    // second copy gets a different stamp. Files.move is given no options, so an existing target
    // makes the move throw and the function returns false.
    Files.move(f.toPath(), File(quarantineDir().apply { mkdirs() }, "${System.currentTimeMillis()}-${f.name}").toPath())
}.isSuccess

/** Ținta „Repară": un program (.exe) se pornește, altfel e un URI de setări (ms-settings:, x-apple.systempreferences:). */
private fun openFix(fix: String) {
    // The suffix test ignores case, so Setup.EXE is started as a process. Anything else, such as
    // an ms-settings: URI, goes to openUrl. A process that fails to start is silently ignored.
    if (fix.endsWith(".exe", true)) runCatching { ProcessBuilder(fix).start() } else openUrl(fix)
}

@Composable
internal fun PcScreen(st: AppState) = C3Page(t("Scanare calculator"),
    t("Verificăm securitatea Windows (antivirus, Firewall, UAC, actualizări) și scanăm fișierele din Downloads, Temp și pornire pentru malware cunoscut.")) {
    // The isolated paths and the count below live only while this screen stays in composition;
    // leaving the screen and returning starts them fresh.
    val isolated = remember { mutableStateListOf<String>() }
    // listFiles returns null when the folder does not exist yet, which counts as 0. The count is
    // read once and then only incremented here, not reread.
    var qCount by remember { mutableStateOf(quarantineDir().listFiles()?.size ?: 0) }
    // The auto-scan line is hidden whenever IS_VZ is set.
    if (!IS_VZ) C3Text(t("Auto-scan: ACTIV") + " • " + t("la fiecare 3 ore"), 13, C3.Green)
    val r = st.pcResult
    when {
        // The scanning flag is checked first, so during a rescan the progress bar replaces old
        // results even though pcResult may still be set.
        st.pcScanning -> C3Progress(st.pcProgress, st.pcLabel)
        r == null -> C3Button(t("Scanează calculatorul")) { st.startPcScan() }
        else -> {
            C3Card {
                Row(verticalAlignment = Alignment.Bottom) {
                    // Score colour bands: 80 or more is green, 50 to 79 is warning, and below 50
                    // is danger; for example, 65 shows in the warning colour.
                    C3Text("${r.score}", 44, if (r.score >= 80) C3.Green else if (r.score >= 50) C3.Warn else C3.Danger, bold = true)
                    C3Text(" " + t("din 100"), 14, C3.Muted, modifier = Modifier.padding(bottom = 8.dp))
                }
                C3Text(if (r.issues.isEmpty()) t("Calculatorul tău e securizat ✓") else t("%d probleme de securitate").format(r.issues.size), 16, bold = true)
                C3Text(t("%d fișiere scanate • %d amenințări").format(r.filesScanned, r.malwareFound), 13, C3.Muted)
                // The quarantine line shows only when the folder holds at least one file, counting
                // files moved before this screen opened.
                if (qCount > 0) C3Text(t("🔒 Carantină: %d fișiere").format(qCount), 13, C3.Gold, modifier = Modifier.padding(top = 6.dp))
            }
            for (i in r.issues) IssueCard(i) {
                // The fix button appears only for issues that carry a fix target.
                i.fix?.let { fix -> C3Button(i.fixLabel) { openFix(fix) } }
                // A file counts as isolated if this screen moved it or if it no longer exists at
                // its path. The list is updated and the count bumped only when quarantine returns
                // true.
                i.filePath?.let { path ->
                    if (path in isolated || !File(path).exists()) C3Text(t("Izolat în carantină ✓"), 14, C3.Green, bold = true)
                    else C3Button(t("Izolează (carantină)"), color = C3.Danger) { if (quarantine(path)) { isolated += path; qCount++ } }
                }
            }
            C3Card {
                C3Text(t("🛡  Rezumat & plan de securizare"), 16, bold = true)
                C3Text(r.summary, 13, modifier = Modifier.padding(top = 8.dp))
            }
            // Rescanning calls the same start function. While it runs, the progress branch above
            // takes over.
            C3Button(t("Rescanează calculatorul")) { st.startPcScan() }
        }
    }
    EduCard(Screen.PC)
}

// ── Global Scan (rețea) ─────────────────────────────────────────────────────

@Composable
internal fun GlobalScanScreen(st: AppState) = C3Page(t("CYBER3 Global Scan"),
    t("Scanează TOATĂ rețeaua ta din interior — descoperă dispozitivele și punctele slabe pe care le-ar folosi un atacator. Non-distructiv (doar „privește ușile”). Gratuit pe rețeaua ta.")) {
    C3Text(t("Opțional — cheia ta CYBER3 pentru raportul complet salvat în cont (cyber3.ai → Cont & credite):"), 13, C3.Muted)
    // Every edit is passed straight to saveKey, so it is called on each keystroke rather than on
    // submit.
    C3Field(st.c3key, st::saveKey, "c3k_…")
    val r = st.netResult
    when {
        // As on the PC screen, scanning takes priority over any existing result.
        st.netScanning -> C3Progress(st.netProgress, st.netLabel)
        r == null -> {
            C3Button(t("Scanează rețeaua")) { st.startNetScan() }
            // Before a scan, a logged-in user sees where the report will go; otherwise a sign-in
            // prompt leads to the account screen.
            if (st.accLogged) C3Text(t("Raportul se salvează automat în contul tău (%s).").format(st.accEmail), 13, C3.Muted)
            else {
                C3Text(t("Conectează-te cu emailul (gratuit) și scanările următoare ajung automat în contul tău."), 13, C3.Muted)
                C3Button(t("Conectează-te"), color = C3.CardSoft) { goTo(st, Screen.ACCOUNT) }
            }
        }
        else -> {
            C3Card {
                C3Text(if (r.issues.isEmpty()) t("Rețea curată ✓") else t("%d expuneri găsite").format(r.issues.size), 18,
                    if (r.issues.isEmpty()) C3.Green else C3.Danger, bold = true)
                C3Text(t("%d dispozitive descoperite • %d scanate").format(r.hostsFound, r.hostsScanned), 13, C3.Muted)
            }
            for (i in r.issues) IssueCard(i)
            C3Card {
                C3Text(t("🛰  Rezumat"), 16, bold = true)
                C3Text(r.summary, 13, modifier = Modifier.padding(top = 8.dp))
            }
            // Starea urcării în cont: salvat (scanId), eșuat deși conectat, sau neconectat.
            when {
                // A saved report is checked first, so the login state matters only when scanId is
                // null.
                r.scanId != null -> {
                    C3Text(t("✓ Raportul a fost salvat în contul tău (%s) — îl găsești în „Contul meu” pe toate dispozitivele și pe cyber3.ai.").format(st.accEmail), 13, C3.Green)
                    C3Button(t("Deschide raportul din cont")) { st.openAccScan(r.scanId) }
                }
                // Reached only when the user is logged in but scanId is null, which the text
                // attributes to a missing connection.
                st.accLogged -> C3Text(t("Raportul nu a putut fi urcat în cont (fără conexiune). E salvat local mai jos."), 13, C3.Warn)
                else -> {
                    C3Text(t("Raportul NU e salvat în cont — nu ești conectat."), 13, C3.Warn)
                    C3Text(t("Conectează-te ca raportul să ajungă în contul tău."), 13, C3.Muted)
                    C3Button(t("Conectează-te"), color = C3.CardSoft) { goTo(st, Screen.ACCOUNT) }
                }
            }
            // The key hint shows only when nothing reached the account and the key field is blank.
            // For example, a logged-in user whose upload failed and who has no key still sees it.
            if (r.scanId == null && st.c3key.isBlank())
                C3Text(t("Rezultatele complete sunt mai sus — gratuit, fără cont. Pentru raportul AI salvat în cont, adaugă o cheie CYBER3 în câmpul de mai sus."), 13, C3.Muted)
            // The local-report link appears only when the result carries a report file,
            // independent of the account branches above.
            r.report?.let { f ->
                C3Text(t("Raport salvat în: %s").format(f.absolutePath), 13, C3.Muted)
                C3Button(t("Deschide raportul (HTML, se poate printa sau salva PDF)")) { ScanReport.open(f) }
            }
            // Unlike the PC screen's rescan, this button calls clearNetResult rather than starting
            // a scan.
            C3Button(t("Scanează din nou"), color = C3.CardSoft) { st.clearNetResult() }
        }
    }
    EduCard(Screen.GLOBALSCAN)
}

// ── Backup ──────────────────────────────────────────────────────────────────

@Composable
internal fun BackupScreen(st: AppState) = C3Page(t("Backup"),
    t("Salvează un fișier sau un folder, ca arhivă .zip, pe un server din sediul tău — cale de rețea (\\\\server\\backup), drive mapat sau folder local. Totul rămâne în rețeaua ta; nimic nu pleacă în cloud.")) {
    val cfg = st.backupConfig
    C3Card {
        C3Text(t("1 · Serverul din sediu (destinația)"), 16, bold = true)
        // A blank destination is shown as unconfigured, and the button label switches from
        // "choose" to "change" on the same condition.
        if (cfg.destination.isBlank()) C3Text(t("Neconfigurat — alege folderul de pe serverul din sediu (necesită configurare o singură dată)."), 13, C3.Warn)
        else C3Text(cfg.destination, 14)
        C3Button(t(if (cfg.destination.isBlank()) "Alege folderul destinație" else "Schimbă destinația"), modifier = Modifier.padding(top = 10.dp)) { st.pickBackupDestination() }
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            C3Text(t("Păstrează ultimele"), 14, C3.Muted)
            // Retention is passed as the current value plus or minus one with no bounds here, so
            // any limit belongs to setBackupRetention; for example, from 1 the minus button asks
            // for 0.
            C3Button("−", color = C3.CardSoft) { st.setBackupRetention(cfg.retention - 1) }
            C3Text("${cfg.retention}", 16, bold = true)
            C3Button("+", color = C3.CardSoft) { st.setBackupRetention(cfg.retention + 1) }
        }
    }
    C3Card {
        C3Text(t("2 · Ce salvezi"), 16, bold = true)
        // A blank source shows a placeholder in muted colour; a chosen path shows in white.
        C3Text(st.backupSource.ifBlank { t("Niciun fișier sau folder ales.") }, 14, if (st.backupSource.isBlank()) C3.Muted else C3.White)
        C3Button(t("Alege fișier / folder"), modifier = Modifier.padding(top = 10.dp)) { st.pickBackupSource() }
    }
    // Disabled while backupBusy is set, so this button cannot start a second run during one
    // already in progress.
    C3Button(t("Salvează backup pe server"), enabled = !st.backupBusy) { st.runBackupNow() }
    // Colour precedence: success is green first, then muted while busy, otherwise warning. For
    // example, ok false and busy false shows the warning colour.
    st.backupStatus?.let { C3Text(it, 14, if (st.backupOk) C3.Green else if (st.backupBusy) C3.Muted else C3.Warn) }
    C3Card {
        C3Text(t("Backup-uri pe server"), 16, bold = true, modifier = Modifier.padding(bottom = 6.dp))
        if (st.backupHistory.isEmpty())
            C3Text(t("Niciun backup încă. Configurează destinația, alege un fișier/folder și apasă „Salvează backup pe server”."), 13, C3.Muted)
        // History entries are listed in the order backupHistory holds them, each with its size and
        // day.
        for (b in st.backupHistory) Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            C3Text(b.name, 13, modifier = Modifier.weight(1f))
            C3Text(humanSize(b.sizeBytes) + " • " + day(b.epochMs), 13, C3.Muted)
        }
    }
    EduCard(Screen.BACKUP)
}

// ── Izolare la amenințare ───────────────────────────────────────────────────

@Composable
internal fun IsolationScreen(st: AppState) = C3Page(t("Izolare la amenințare"),
    t("Când se confirmă malware pe această stație, CYBER3 o izolează automat de rețea — atacul e oprit, malware-ul nu mai poate propaga, dar legătura cu centrul SOC rămâne activă, ca stația să poată fi dezizolată de la distanță. Totul e reversibil.")) {
    // isolation.json e scris de gardian: recitit cât timp ecranul e deschis.
    LaunchedEffect(Unit) { while (true) { st.isoState = withContext(Dispatchers.IO) { HostIsolation.state() }; delay(3000) } }
    // The effect above keeps refreshing isoState every three seconds, reading on the IO
    // dispatcher. LaunchedEffect cancels that loop when the screen leaves composition.
    val s = st.isoState
    C3Card {
        C3Text(t(if (s.isolated) "STAȚIE IZOLATĂ" else "Stație protejată — conectată la rețea"), 18, if (s.isolated) C3.Danger else C3.Green, bold = true)
        // A blank reason falls back to a generic malware message; it is shown only while isolated.
        if (s.isolated) C3Text(s.reason.ifBlank { t("Malware detectat — stația a fost izolată de rețea.") }, 14, modifier = Modifier.padding(top = 8.dp))
        // Threats are listed whenever present, even if the station is not isolated.
        if (s.threats.isNotEmpty()) {
            C3Text(t("Amenințări detectate:"), 14, bold = true, modifier = Modifier.padding(top = 10.dp))
            for (th in s.threats) C3Text("•  $th", 13, C3.Muted)
        } else if (!s.isolated)
            // The idle explanation appears only when there are no threats and no isolation.
            C3Text(t("Nicio amenințare activă. Izolarea se declanșează automat la detecție de malware, prin gardianul CYBER3 care rulează în fundal."), 13, C3.Muted, modifier = Modifier.padding(top = 8.dp))
    }
    if (s.isolated) {
        // The button only sends the request and changes no state here; the new status appears once
        // a later poll reads it.
        C3Button(t("Dezizolează stația (reconectează la rețea)"), color = C3.Danger) { HostIsolation.requestDeisolate() }
        C3Text(t("Dezizolarea reconectează stația imediat ce gardianul procesează comanda (câteva secunde)."), 13, C3.Muted)
    }
    EduCard(Screen.ISOLATION)
}

// ── Protecție browser ───────────────────────────────────────────────────────

/** Folderul extensiei, lângă programul instalat (jpackage.app-path); altfel în folderul de lucru. */
private fun extensionDir(): File =
    File(System.getProperty("jpackage.app-path")?.let { File(it).parentFile } ?: File(System.getProperty("user.dir")), "browser-extension")

/** Pagina de extensii a unui browser: Windows → `start <exe> <url>`, macOS → `open -a <app>`, altfel browserul implicit. */
private fun openBrowserPage(url: String, winExe: String, macApp: String) {
    // macOS is checked first, then Windows; any other system opens the URL in the default browser.
    when {
        MacOs.isMac() -> MacOs.open(url, macApp)
        // The empty argument fills the window-title slot of start, so the executable name is not
        // taken as a title. Launch failures are ignored.
        Updater.isWindows() -> runCatching { ProcessBuilder("cmd", "/c", "start", "", winExe, url).start() }
        else -> openUrl(url)
    }
}

@Composable
internal fun BrowserScreen() = C3Page(t("Protecție browser"),
    t("Protecție în browser: blochează site-uri de scam, phishing și malware (din baza CYBER3.AI) + reclame și trackere. Funcționează ca extensie de browser.")) {
    C3Card {
        C3Text(t("Ce blochează"), 16, bold = true)
        C3Text(t("•  Site-uri de scam, phishing și malware (verificate live în baza CYBER3.AI)\n•  Reclame și trackere\n•  Pagină de avertizare când deschizi un site periculos"), 14, modifier = Modifier.padding(top = 8.dp))
    }
    // Remembered so the folder is resolved once while the screen stays composed. jpackage.app-path
    // is set only when running from a packaged launcher; otherwise the working directory is used.
    val dir = remember { extensionDir() }
    C3Card {
        C3Text(t("Folderul extensiei (gata de instalat, pe acest calculator):"), 14, bold = true)
        C3Text(dir.absolutePath, 13, C3.Muted, modifier = Modifier.padding(top = 6.dp))
        // Reuses ScanReport.open, the call the network screen uses for its report file, here with
        // the folder.
        C3Button(t("Deschide folderul extensiei"), modifier = Modifier.padding(top = 10.dp)) { ScanReport.open(dir) }
    }
    C3Card {
        C3Text(t("Activează în browserul tău:"), 14, bold = true)
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each button passes the browser's extensions-page URL, its Windows executable name
            // and its macOS application name.
            C3Button(t("Deschide extensiile Chrome")) { openBrowserPage("chrome://extensions", "chrome", "Google Chrome") }
            C3Button(t("Deschide extensiile Edge")) { openBrowserPage("edge://extensions", "msedge", "Microsoft Edge") }
        }
        C3Text(t("Apoi: pornește „Mod dezvoltator” → „Load unpacked” → alege folderul afișat mai sus. (La lansare va fi un singur click în magazin.)"), 13, C3.Muted, modifier = Modifier.padding(top = 10.dp))
    }
    EduCard(Screen.BROWSER)
}
