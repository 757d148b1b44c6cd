/*
 * Supplies and draws the explanatory text shown on service screens. eduFor turns a Screen into an
 * Edu holding four Romanian paragraphs, or into null for screens that have none. EduCard asks
 * eduFor about its screen and, when there is a card, lays the four paragraphs out under fixed
 * headings inside a C3Card. The paragraphs are plain data, so changing what a screen explains
 * means editing only its when branch, while the heading wording and order live only in EduCard.
 */
package ai.cyber3.preview

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// === Educație — „de ce e riscant" ===
/** O fișă de educație: cum funcționează, cum, de ce și care e riscul. */
internal class Edu(val cumFunc: String, val cum: String, val deCe: String, val risc: String)

/** Fișa fiecărui serviciu (cheile românești din tabelele Loc); null pentru ecranele fără fișă. */
internal fun eduFor(s: Screen): Edu? = when (s) {
    /**
     * Arguments are positional and map in order to cumFunc, cum, deCe and risc. Every branch must
     * keep that order, or a paragraph appears under the wrong heading in EduCard.
     */
    Screen.VPN -> Edu(
        "Creează un tunel criptat WireGuard între calculatorul tău și serverele CYBER3 (no-logs by design): tot traficul iese cifrat, cu IP-ul serverului, iar domeniile periculoase sunt filtrate direct pe server, din baza CYBER3. Prima activare instalează o singură dată componenta de tunel (cere confirmare de administrator); după aceea totul merge cu un click.",
        "Apeși „Conectează VPN”. Gratuit ai 300 MB/zi (se resetează la miezul nopții UTC); cu abonamentul Nelimitat navighezi fără limită și îți alegi serverul (Germania, SUA, Finlanda, Singapore).",
        "Pe rețele străine (hotel, aeroport, cafenea) traficul tău poate fi interceptat; prin tunel, nimeni din rețea nu-ți vede datele sau site-urile accesate.",
        "Fără VPN, pe un Wi-Fi public, parolele și sesiunile tale pot fi furate de oricine e pe aceeași rețea.")
    /**
     * Each branch builds a new Edu every time eduFor is called, so nothing is cached between
     * calls.
     */
    Screen.GLOBALSCAN -> Edu(
        "Pornește din INTERIORUL rețelei tale: descoperă toate dispozitivele (tabela ARP + sondaj TCP), apoi verifică non-distructiv porturile deschise și serviciile expuse (SMB, RDP, baze de date, panouri web) și caută versiuni vulnerabile. Doar „privește ușile”, nu forțează nimic.",
        "Deschizi „Global Scan” și apeși „Scanează rețeaua”. GRATIS pe rețeaua ta, fără cont. Durează 1–3 minute; rezultatele apar în aplicație, iar raportul complet (opțional) se salvează în contul tău pe cyber3.ai.",
        "Vezi rețeaua exact ca un atacator din interior: ce dispozitive există și ce puncte slabe ar folosi primele.",
        "Servicii expuse (RDP, SMB, baze de date) rămase deschise sunt cea mai frecventă cale de intrare a ransomware-ului în rețea.")
    Screen.MONITOR -> Edu(
        "CYBER3 compară periodic și automat, în fundal, adresele tale de email cu bazele de breșe cunoscute și cu piețele unde apar datele scurse.",
        "Adaugi adresele de email pe care vrei să le urmărești; verificarea rulează singură, iar tu primești alertă când apare o expunere.",
        "Datele scurse în breșe (email + parolă) ajung pe piețe de fraudă — afli imediat dacă ești expus.",
        "Fără monitorizare, afli că o parolă ți-a fost spartă abia după ce contul e deja folosit de atacatori.")
    Screen.PC -> Edu(
        "Interoghează antivirusul sistemului, firewall-ul și starea actualizărilor, scanează fișierele după semnături de malware și îți calculează un scor de securitate 0–100.",
        "Apeși „Scanează calculatorul”; în câteva secunde vezi scorul, problemele găsite și pașii de remediere.",
        "Setările greșite și malware-ul ascuns sunt cele mai folosite porți de intrare ale atacatorilor.",
        "Un calculator neverificat poate rula ransomware sau un troian zile întregi, până pierzi datele sau banii.")
    Screen.BROWSER -> Edu(
        "O extensie de browser filtrează cererile către site-uri periculoase, reclame și trackere, folosind listele CYBER3 actualizate în timp real.",
        "Instalezi extensia din pagina serviciului; de acolo, protecția rulează automat cât navighezi.",
        "Multe atacuri se petrec chiar în browser, pe site-uri compromise sau false.",
        "Fără protecție, ajungi pe un site de phishing sau cu malware fără niciun avertisment.")
    Screen.NUM -> Edu(
        "Compară numărul cu baza de numere raportate ca fraudă/spam și îți arată reputația lui.",
        "Introduci numărul necunoscut și vezi dacă e raportat, înainte să răspunzi sau să suni înapoi.",
        "Apelurile și SMS-urile de la numere de fraudă sunt prima etapă a multor înșelătorii.",
        "Dacă suni înapoi sau răspunzi unui număr de fraudă, poți fi păcălit să trimiți bani sau date.")
    Screen.PWD -> Edu(
        "Verificarea se face cu k-anonimitate: pleacă doar un fragment de amprentă (hash), parola NU părăsește calculatorul, și afli dacă apare în breșe cunoscute.",
        "Introduci o parolă și vezi instant dacă a fost compromisă vreodată.",
        "O parolă apărută în breșe e încercată automat de atacatori pe toate conturile.",
        "O parolă compromisă, refolosită, înseamnă acces direct al atacatorilor la conturile tale.")
    Screen.BREACH -> Edu(
        "Caută adresa în bazele de breșe cunoscute și îți arată în ce scurgeri a apărut și ce tip de date au fost expuse.",
        "Introduci o adresă de email și vezi imediat istoricul ei de expuneri.",
        "Dacă emailul tău e într-o breșă, parolele asociate sunt probabil deja publice.",
        "Refolosind o parolă scursă, atacatorii intră în alte conturi ale tale (credential stuffing).")
    /**
     * SCAM and FASTCHECK share one branch, so both screens show identical text. Giving FASTCHECK
     * its own card needs a separate branch that no longer lists it here.
     */
    Screen.SCAM, Screen.FASTCHECK -> Edu(
        "Analizează textul cu AI-ul CYBER3 antrenat pe fraude reale: recunoaște tiparele de înșelătorie, linkurile false și limbajul de manipulare, apoi dă un verdict cu explicație.",
        "Lipești mesajul, SMS-ul sau emailul suspect și apeși „Verifică”: primești un verdict instant și motivul.",
        "Aproape orice fraudă începe cu un mesaj care imită o bancă, un curier sau o autoritate.",
        "Un singur click pe linkul dintr-un mesaj fals îți poate goli contul sau infecta dispozitivul.")
    Screen.MALWARE -> Edu(
        "Verifică linkul în timp real față de baza CYBER3 de 2,5M+ amenințări (phishing, malware, ransomware) și analizează structura adresei.",
        "Lipești linkul ÎNAINTE să-l deschizi și apeși „Verifică”; primești verdictul în câteva secunde.",
        "Linkurile de phishing arată identic cu cele reale, dar îți fură datele sau instalează malware.",
        "Deschis fără verificare, un link malițios poate compromite conturile sau cripta fișierele (ransomware).")
    Screen.BACKUP -> Edu(
        "Copiază fișierele alese pe serverul de backup din sediu, la cerere sau programat, într-o copie separată de calculator.",
        "Configurezi o dată destinația și fișierele/folderele, apoi salvezi cu un click ori de câte ori vrei.",
        "Backup-ul e singura protecție reală împotriva ransomware-ului și a pierderii de date.",
        "Fără backup, un atac ransomware sau o defecțiune îți pot șterge definitiv datele.")
    /**
     * This is the last named screen. Any Screen value not named in a branch falls to else and gets
     * null, so EduCard shows nothing for it.
     */
    Screen.ISOLATION -> Edu(
        "Un gardian rulează în fundal și urmărește semnalele de securitate ale sistemului. La un malware confirmat, rupe AUTOMAT stația de rețea (firewall), păstrând doar legătura cu SOC-ul — ca să poată fi investigată și reconectată de la distanță. Complet reversibil, cu revenire automată de siguranță.",
        "Se activează o singură dată, la instalare, apoi lucrează singur. Dacă apare o amenințare, stația se izolează automat; o reconectezi tu (sau SOC-ul) cu un buton.",
        "Izolarea imediată oprește răspândirea malware-ului în rețea și scoaterea datelor afară, exact în minutele critice de după infectare.",
        "Fără izolare, un malware are timp să se răspândească la alte stații și să exfiltreze date înainte să reacționeze cineva.")
    else -> null
}

/** Cardul „cum funcționează / cum se folosește / de ce contează / riscul" al ecranului [s]. */
@Composable
internal fun EduCard(s: Screen) {
    // When eduFor returns null, the composable returns before emitting anything, so screens
    // without a card get no empty C3Card.
    val e = eduFor(s) ?: return
    // The card background is C3.CardSoft, so it follows the same IS_VZ-dependent palette as the
    // rest of the theme.
    C3Card(color = C3.CardSoft) {
        // The list of heading and paragraph pairs fixes the display order, from cumFunc first to
        // risc last. Both the heading literal and the paragraph pass through t before display, so
        // these strings are exactly what t receives.
        for ((label, text) in listOf("Cum funcționează:" to e.cumFunc, "Cum se folosește:" to e.cum,
                "De ce contează:" to e.deCe, "Riscul dacă nu-l folosești:" to e.risc)) {
            // Each heading is drawn bold in C3.Blue with 6 dp of top padding, which separates one
            // pair from the previous one. Both calls pass the same 13, so heading and paragraph
            // differ only in colour and weight.
            C3Text(t(label), 13, C3.Blue, bold = true, modifier = Modifier.padding(top = 6.dp))
            // The paragraph follows its heading with no padding and in C3.Muted, so only the bold
            // blue heading marks where each section starts.
            C3Text(t(text), 13, C3.Muted)
        }
    }
}
