/*
 * Builds the check screens for messages, links, phone numbers and emails, plus password checks and
 * breach monitoring, all driven by one shared AppState. Each check screen binds an input field and
 * a result Check from that state and passes the state's check and report functions by reference
 * into the common CheckForm layout. VerdictCard then renders the result. Typing writes straight
 * back into the state field, so recomposition redraws both the field and the verdict; the screens
 * do no checking themselves. The monitoring screen instead lists the state's monitored emails,
 * each with its breach count.
 */
package ai.cyber3.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Ecranele de verificare: mesaj (și verificarea rapidă), link, număr, email, parolă, monitorizare.

internal fun verdictColor(v: Verdict): Color = when (v) {
    // NONE, the no-verdict case, gets the muted colour; every other verdict maps to its own
    // palette colour.
    Verdict.SAFE -> C3.Safe; Verdict.SUSPECT -> C3.Warn; Verdict.DANGER -> C3.Danger; Verdict.NONE -> C3.Muted
}

/** Rezultatul unei verificări: titlul în culoarea verdictului, detaliul, explicația AI și raportarea. */
@Composable
internal fun VerdictCard(c: Check, onReport: (() -> Unit)? = null) {
    // Check() gol = nicio verificare încă.
    if (c.title.isEmpty() && c.detail.isEmpty()) return
    // The card is drawn only once a check has produced a title or detail, and each optional part
    // below depends on its own field.
    C3Card {
        C3Text(c.title, 18, verdictColor(c.verdict), bold = true)
        if (c.detail.isNotEmpty()) C3Text(c.detail, 14, modifier = Modifier.padding(top = 8.dp))
        // The AI heading appears while the explanation is loading and stays once it arrives, so
        // the loading line or the text always sits under it.
        if (c.aiLoading || c.ai != null) C3Text(t("Explicație AI"), 13, C3.Blue, bold = true, modifier = Modifier.padding(top = 12.dp))
        // A finished explanation takes precedence: if ai is set, aiLoading is not consulted.
        if (c.ai != null) C3Text(c.ai, 14) else if (c.aiLoading) C3Text(t("Generez explicația…"), 13, C3.Muted)
        // Reporting needs three things: a handler from the screen, a report type and a report
        // value. The email and password screens pass no handler, so they never show this.
        if (onReport != null && c.reportType != null && c.reportValue != null) {
            // After a report, the button is replaced by the thank-you line, so the same result
            // cannot be reported twice from this card.
            if (c.reported) C3Text(t("Raportat — mulțumim! ✓"), 14, C3.Green, bold = true, modifier = Modifier.padding(top = 12.dp))
            else C3Button(t("Raportează această amenințare"), color = C3.Danger, modifier = Modifier.padding(top = 12.dp)) { onReport() }
        }
    }
}

/** Câmp + buton + verdict: tiparul comun al verificărilor (o intrare goală nu face nimic — acțiunea verifică). */
@Composable
private fun CheckForm(value: String, onValue: (String) -> Unit, hint: String, button: String, result: Check,
                      onCheck: () -> Unit, onReport: (() -> Unit)? = null, password: Boolean = false) {
    // The password flag is only forwarded to the field. The button always calls onCheck, so
    // ignoring empty input is up to the check function.
    C3Field(value, onValue, hint, password)
    C3Button(button) { onCheck() }
    // A fresh result with an empty title and detail renders nothing, so an unused form shows only
    // the field and the button.
    VerdictCard(result, onReport)
}

/** Verificarea mesajelor; [fast] = ecranul „Protecție AI împotriva fraudelor” (aceeași verificare, alt titlu). */
@Composable
internal fun ScamScreen(st: AppState, fast: Boolean = false) = C3Page(t(if (fast) "Protecție AI împotriva fraudelor" else "Verificare mesaje"),
    t(if (fast) "Lipește un mesaj suspect → verdict instant" else "Lipește un mesaj suspect și verifică-l.")) {
    // Both variants share the same input, result and functions; fast changes only the page title
    // and subtitle.
    CheckForm(st.scamInput, { st.scamInput = it }, t("Ex: Coletul tău așteaptă, plătește aici http://..."), t("Verifică acum"),
        st.scam, st::scanScam, st::reportScam)
    // The educational card is the message-check one in both variants.
    EduCard(Screen.SCAM)
}

@Composable
internal fun MalwareScreen(st: AppState) = C3Page(t("Verificare link"), t("Verifică un link sau o adresă: site-uri malițioase, phishing, ransomware, exploits.")) {
    CheckForm(st.malwareInput, { st.malwareInput = it }, t("Ex: https://exemplu-suspect.com"), t("Verifică acum"),
        st.malware, st::scanMalware, st::reportMalware)
    EduCard(Screen.MALWARE)
}

@Composable
internal fun NumScreen(st: AppState) = C3Page(t("Verificare număr"), t("Introdu un număr de telefon și verifică-l în baza CYBER3.AI.")) {
    CheckForm(st.numInput, { st.numInput = it }, t("Ex: +40 7xx xxx xxx"), t("Verifică acum"), st.num, st::checkNumber, st::reportNum)
    EduCard(Screen.NUM)
}

@Composable
internal fun BreachScreen(st: AppState) = C3Page(t("Verificare email"), t("Vezi dacă un email a apărut în scurgeri de date cunoscute.")) {
    // No report handler is passed, so the verdict card never offers reporting for email results.
    CheckForm(st.breachInput, { st.breachInput = it }, "email@…", t("Verifică acum"), st.breach, st::checkBreach)
    EduCard(Screen.BREACH)
}

@Composable
internal fun PwdScreen(st: AppState) = C3Page(t("Verificare parolă"),
    t("Verifică dacă o parolă a apărut în scurgeri de date. Confidențial: trimitem doar 5 caractere din hash (k-anonimitate) — parola nu pleacă de pe PC.")) {
    // The password flag goes to C3Field, and no report handler is given, so a password result can
    // never be reported.
    CheckForm(st.pwdInput, { st.pwdInput = it }, t("Introdu o parolă"), t("Verifică parola"), st.pwd, st::checkPwd, password = true)
    EduCard(Screen.PWD)
}

@Composable
internal fun MonitorScreen(st: AppState) = C3Page(t("Monitorizare scurgeri"),
    t("Adaugă-ți emailul și te anunțăm (notificare) când apare într-o scurgere nouă. Gratuit, verificare periodică în fundal. Emailurile rămân pe PC.")) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the field take the rest of the row, leaving the button at its natural
        // width.
        C3Field(st.monitorInput, { st.monitorInput = it }, t("adaugă un email de monitorizat"), modifier = Modifier.weight(1f))
        C3Button(t("Monitorizează")) { st.addMonitor() }
    }
    C3Card {
        // The count is monitored.size, so it includes emails still waiting for their first check.
        C3Text(t("%d în monitorizare").format(st.monitored.size), 16, bold = true)
        C3Text(t("Te alertăm automat la scurgeri noi • gratuit"), 13, C3.Muted, modifier = Modifier.padding(bottom = 8.dp))
        if (st.monitored.isEmpty()) C3Text(t("Niciun email monitorizat încă. Adaugă unul mai sus și te alertăm la scurgeri noi."), 14, C3.Muted)
        // Număr de breșe: -1 = încă neverificat.
        for ((email, n) in st.monitored.sortedWith(monitorPairOrder)) Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            C3Text(email, 14, modifier = Modifier.weight(1f))
            // The count drives three states. Below zero means still pending, zero means clean, and
            // any positive number is shown as that many breaches in the danger colour; for
            // example, n = 3 renders the breach label with 3.
            when {
                n < 0 -> C3Text(t("se verifică…"), 13, C3.Muted)
                n == 0 -> C3Text(t("curat ✓"), 13, C3.Green)
                else -> C3Text(t("%d breșe ⚠️").format(n), 13, C3.Danger, bold = true)
            }
            // Removal is keyed only by the email string shown in the row.
            C3Button(t("Elimină"), color = C3.CardSoft) { st.removeMonitor(email) }
        }
    }
    EduCard(Screen.MONITOR)
}
