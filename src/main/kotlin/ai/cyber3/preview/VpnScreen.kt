/*
 * Builds the VPN screen: a status card with the connect control, a usage or subscription card, the
 * server globe and the server list, all reading and writing the shared AppState. Clicks in
 * VpnUsage flip MutableState flags hoisted into VpnScreen, which PlanPicker and RestoreDialog
 * watch to show popup sheets outside the page. Subscribing fetches a checkout URL off the main
 * thread, opens it in the browser, then polls refreshVpnMe until the account reports premium.
 * Restoring runs an email-then-code exchange through vpnRestoreFlow. The selected server lives in
 * st.vpnNode and is chosen either on the globe or in the list.
 */
package ai.cyber3.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Ecranul VPN (CYBER3): starea tunelului, traficul gratuit, planurile, serverul și globul. ──

@Composable
internal fun VpnScreen(st: AppState) {
    // The dialog flags and payMsg live here because VpnUsage sets them while PlanPicker and
    // RestoreDialog, composed after the page, read them.
    val plans = remember { mutableStateOf(false) }
    val restore = remember { mutableStateOf(false) }
    val payMsg = remember { mutableStateOf("") }
    // Refreshes the account and node list once each time the screen enters composition.
    LaunchedEffect(Unit) { st.refreshVpnMe(); st.refreshVpnNodes() }
    C3Page(t("CYBER3 VPN"), String.format(t("Tunel criptat WireGuard prin serverele %s (no-logs by design): traficul tău e cifrat și IP-ul ascuns, cu filtrarea amenințărilor direct pe server. Gratuit 300 MB/zi; Nelimitat cu abonament."), Brand.name)) {
        VpnStatusCard(st)
        C3Card { VpnUsage(st, plans, restore, payMsg) }
        // Fixed card height; the globe's weight(1f) takes whatever is left after the hint text.
        C3Card(Modifier.height(460.dp)) {
            ServerGlobe(st, Modifier.fillMaxWidth().weight(1f))
            C3Text(t("Rotește globul cu mouse-ul · apasă pe un punct verde ca să alegi serverul · Ctrl + rotița pentru zoom"), 12, C3.Muted, modifier = Modifier.padding(top = 8.dp))
        }
        C3Card {
            C3Text(t("Serverul VPN (alegerea ta):"), 16, bold = true, modifier = Modifier.padding(bottom = 6.dp))
            ServerList(st)
            C3Text(t("Schimbarea serverului se aplică la următoarea conectare."), 12, C3.Muted, modifier = Modifier.padding(top = 8.dp))
        }
    }
    // Both sheets are always composed but draw nothing while their flag is false.
    PlanPicker(st, plans, payMsg)
    RestoreDialog(st, restore)
}

/** Textul stării tunelului. */
internal fun vpnStatusText(s: Vpn.Status): String = t(when (s) {
    Vpn.Status.DOWN -> "VPN neconectat"
    Vpn.Status.CONNECTING -> "Se conectează…"
    Vpn.Status.UP -> "VPN CONECTAT"
    Vpn.Status.DISCONNECTING -> "Se deconectează…"
    Vpn.Status.CAP_REACHED -> "Plafonul gratuit de azi a fost atins"
    Vpn.Status.SETUP_REQUIRED -> "Necesită pregătire (o singură dată)"
    Vpn.Status.ERROR -> "Eroare de conectare"
})

/** Starea + butonul: conectare / deconectare / pregătirea unică. */
@Composable
internal fun VpnStatusCard(st: AppState) = C3Card {
    val s = st.vpnStatus
    // Error and cap use the danger color, setup the warning color, and every other status the
    // muted color.
    val col = when (s) { Vpn.Status.UP -> C3.Green; Vpn.Status.ERROR, Vpn.Status.CAP_REACHED -> C3.Danger; Vpn.Status.SETUP_REQUIRED -> C3.Warn; else -> C3.Muted }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(col, CircleShape))
        C3Text(vpnStatusText(s), 20, if (s == Vpn.Status.UP) C3.Green else C3.White, bold = true, modifier = Modifier.padding(start = 10.dp))
    }
    // The server line appears only while the tunnel is up.
    if (s == Vpn.Status.UP) C3Text(String.format(t("Server: %s"), vpnNodeLabel(st.vpnNode)), 14, C3.Muted, modifier = Modifier.padding(top = 4.dp))
    when (s) {
        Vpn.Status.ERROR -> if (st.vpnDetail.isNotBlank()) C3Text(st.vpnDetail, 13, C3.Muted, modifier = Modifier.padding(top = 6.dp))
        Vpn.Status.CAP_REACHED -> C3Text(t("Ai folosit cei 300 MB gratuiți de azi. Traficul se reactivează la miezul nopții (UTC) — sau treci la Nelimitat și navighezi fără limită."), 13, C3.Muted, modifier = Modifier.padding(top = 6.dp))
        Vpn.Status.SETUP_REQUIRED -> C3Text(String.format(t("Ca tunelul VPN să funcționeze, aplicația instalează o singură dată componenta WireGuard și serviciul de fundal %s (cere confirmare de administrator). După asta, totul merge fără drepturi speciale."), Brand.name), 13, C3.Muted, modifier = Modifier.padding(top = 6.dp))
        else -> {}
    }
    if (st.vpnSetupLabel.isNotBlank()) C3Text(st.vpnSetupLabel, 13, C3.Warn, modifier = Modifier.padding(top = 6.dp))
    // The button follows the status: setup runs the one-time preparation, up or disconnecting
    // offers disconnect, and every other status offers connect. All are disabled while vpnBusy.
    Row(Modifier.padding(top = 12.dp)) {
        when (s) {
            Vpn.Status.SETUP_REQUIRED -> C3Button(t("Pregătește VPN (administrator, o singură dată)"), enabled = !st.vpnBusy) { st.vpnRunSetup() }
            Vpn.Status.UP, Vpn.Status.DISCONNECTING -> C3Button(t("Deconectează VPN"), enabled = !st.vpnBusy, color = C3.Danger) { st.vpnDisconnect() }
            else -> C3Button(t("Conectează VPN"), enabled = !st.vpnBusy) { st.vpnConnect() }
        }
    }
}

// timpul rămas până la resetarea plafonului („5 h 12 min”); reset_at în secunde sau ms
private fun untilText(resetAt: Long): String {
    // Values below 100 000 000 000 are read as seconds and multiplied by 1000; larger ones are
    // already milliseconds.
    val ms = (if (resetAt < 100_000_000_000L) resetAt * 1000 else resetAt) - System.currentTimeMillis()
    // A reset time already past clamps to 0, giving "0 min".
    val m = (ms / 60_000).coerceAtLeast(0)
    // Worked case: m = 312 gives 312 / 60 = 5 and 312 % 60 = 12, so "5 h 12 min".
    return if (m >= 60) "${m / 60} h ${m % 60} min" else "$m min"
}

/** Planul și traficul: abonament activ, sau bara gratuită de 300 MB/zi + trecerea la Nelimitat
 *  și recuperarea unui abonament existent. */
@Composable
internal fun VpnUsage(st: AppState, plans: MutableState<Boolean>, restore: MutableState<Boolean>, payMsg: MutableState<String>) {
    val me = st.vpnMe
    // Premium accounts see only the plan line; the bar, the upgrade button and the restore link
    // are for free accounts.
    if (me?.premium == true) {
        C3Text(t(if (me.tier == "maximus") "Abonament: Protecție maximă — activ pe acest calculator" else "Abonament: VPN Nelimitat — activ pe acest calculator"), 15, C3.Green, bold = true)
    } else {
        C3Text(t("Trafic gratuit azi"), 16, bold = true)
        if (me != null) {
            val mb = 1024L * 1024L
            // A cap of 0 gives an empty bar instead of dividing by zero. 150 MB used of 300 MB
            // gives 0.5, and usage over the cap is clamped to a full bar.
            val frac = if (me.cap > 0) (me.used.toFloat() / me.cap).coerceIn(0f, 1f) else 0f
            Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().height(8.dp).background(C3.CardSoft, C3.Shape)) {
                Box(Modifier.fillMaxWidth(frac).height(8.dp).background(if (me.capped) C3.Danger else C3.Blue, C3.Shape))
            }
            // Whole megabytes, with the remainder dropped by integer division.
            C3Text(String.format(t("%d / %d MB folosiți azi"), me.used / mb, me.cap / mb), 13, C3.Muted)
            if (me.resetAt > 0) C3Text(String.format(t("Se reînnoiește în %s"), untilText(me.resetAt)), 13, C3.Muted)
        }
        C3Text(t("Plafonul se resetează în fiecare zi la miezul nopții (UTC). Nelimitat = fără plafon, viteză maximă."), 12, C3.Muted, modifier = Modifier.padding(top = 4.dp))
        C3Button(t(if (IS_VZ) "Treci la Nelimitat — de la 3 \$/lună" else "Treci la Nelimitat — de la 3 €/lună"), color = C3.Gold, modifier = Modifier.padding(top = 10.dp)) { plans.value = true }
        C3Text(t("Am deja un abonament (activat pe telefon sau alt PC)"), 13, C3.Blue, modifier = Modifier.padding(top = 8.dp).clickable { restore.value = true })
    }
    if (payMsg.value.isNotBlank()) C3Text(payMsg.value, 13, C3.Gold, modifier = Modifier.padding(top = 8.dp))
}

/** Fereastra peste ecran (fundal estompat): clic pe fundal sau Escape o închide. */
@Composable
private fun VpnSheet(open: MutableState<Boolean>, content: @Composable () -> Unit) {
    // While closed, nothing is composed, so no popup exists.
    if (!open.value) return
    val close = { open.value = false }
    // focusable lets key events reach EscapeKeyHandler, and the popup's dismiss request also calls
    // close.
    Popup(Alignment.Center, IntOffset.Zero, close, PopupProperties(focusable = true), onKeyEvent = EscapeKeyHandler(close)) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).pointerInput(Unit) { planPickerTapDismiss(close) }, contentAlignment = Alignment.Center) {
            Column(Modifier.widthIn(max = 560.dp).background(C3.BgTop, C3.Shape).border(1.dp, C3.CardLine, C3.Shape)
                .pointerInput(Unit) { planPickerTapNoop() }.padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
        }
    }
}

/**
 * Prices are whole currency units; prices is display text shown next to the computed amounts.
 */
private class Plan(val tier: String, val title: String, val prices: String, val monthly: Int, val yearly: Int, val features: List<String>)

/** Alegerea planului și a perioadei → linkul de plată în browser; apoi se așteaptă confirmarea
 *  (refreshVpnMe până când /me spune premium). */
@Composable
internal fun PlanPicker(st: AppState, open: MutableState<Boolean>, payMsg: MutableState<String>) {
    val scope = rememberCoroutineScope()
    /**
     * The symbol added by money below.
     */
    val cur = if (IS_VZ) "$" else "€"
    /**
     * On IS_VZ only the faster plan is offered, in dollars.
     */
    val plans = if (IS_VZ) listOf(Plan("faster", "VPN Nelimitat", "3 \$/lună sau 24 \$/an", 3, 24,
        listOf("TRAFIC ȘI DISPOZITIVE NELIMITATE", "CONECTEAZĂ-TE DE ORIUNDE ȘI DE PE ORICE DISPOZITIV", "Orice server din rețea, pe 3 continente")))
    else listOf(
        Plan("faster", "VPN Nelimitat", "3 €/lună sau 24 €/an", 3, 24,
            listOf("TRAFIC NELIMITAT — servere VPN de mare viteză", "DISPOZITIVE NELIMITATE", "Alegerea serverului (4 țări, 3 continente)")),
        Plan("maximus", "Protecție maximă", "7 €/lună sau 56 €/an", 7, 56,
            listOf("Tot ce e în VPN Nelimitat", "Scam Shield Pro + monitorizare breșe", "Ștergere date personale (GDPR)")))
    /**
     * The picker opens preselected on the faster plan, billed annually.
     */
    var tier by remember { mutableStateOf("faster") }
    var period by remember { mutableStateOf("annual") }
    var busy by remember { mutableStateOf(false) }
    // o singură așteptare a plății: un nou „Abonează-te” o înlocuiește pe cea veche
    val poll = remember { mutableStateOf<Job?>(null) }
    /**
     * Whole amounts are printed without decimals and others with two: 24 gives "24", and 56 / 12.0
     * gives two decimals, about 4.67.
     */
    fun money(v: Double) = (if (v % 1.0 == 0.0) "%.0f" else "%.2f").format(v) + " " + cur
    VpnSheet(open) {
        C3Text(t(if (IS_VZ) "Alege planul" else "Alege protecția"), 22, bold = true)
        C3Text(t("Alege protecția și perioada de plată."), 13, C3.Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            C3Button(t("Lunar"), color = if (period == "monthly") C3.Blue else C3.CardSoft) { period = "monthly" }
            C3Button(t("Anual · ~4 luni gratis"), color = if (period == "annual") C3.Blue else C3.CardSoft) { period = "annual" }
        }
        for (p in plans) Column(Modifier.fillMaxWidth().background(C3.Card, C3.Shape)
            .border(if (p.tier == tier) 2.dp else 1.dp, if (p.tier == tier) C3.Blue else C3.CardLine, C3.Shape)
            .clickable { tier = p.tier }.padding(14.dp)) {
            C3Text(t(p.title), 17, bold = true)
            if (period == "monthly") C3Text(String.format(t("%s/lună"), money(p.monthly.toDouble())), 20, C3.Gold, bold = true)
            else {
                C3Text(money(p.yearly.toDouble()) + " " + t("pe an") + " · " + String.format(t("≈ %s/lună"), money(p.yearly / 12.0)), 18, C3.Gold, bold = true)
                C3Text(t("4 luni gratis"), 12, C3.Green)
            }
            C3Text(t(p.prices), 12, C3.Muted)
            for (f in p.features) C3Text("✓ " + t(f), 13, modifier = Modifier.padding(top = 3.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // busy blocks a second click only until the URL comes back, not during the payment
            // wait.
            C3Button(t("Abonează-te"), enabled = !busy) {
                busy = true
                // A new subscribe attempt cancels the previous wait, so only one poll ever runs.
                poll.value?.cancel()
                poll.value = scope.launch {
                    // A null URL from checkoutUrlFor shows the connection message and ends the
                    // attempt.
                    val url = withContext(Dispatchers.IO) { checkoutUrlFor(tier, period) }
                    busy = false
                    if (url == null) { payMsg.value = t("Nu am putut deschide plata. Verifică conexiunea."); return@launch }
                    // The sheet closes once the browser is opened; the poll runs in this
                    // composable's scope, which stays alive while the sheet is hidden.
                    openUrl(url); open.value = false
                    payMsg.value = t("Aștept confirmarea plății din browser…")
                    // Confirmarea vine prin /me (premium); cel mult ~10 minute.
                    repeat(120) {
                        // Waits before each check: 120 rounds of 5000 ms is 600 s, about ten
                        // minutes.
                        delay(5000); st.refreshVpnMe()
                        if (st.vpnMe?.premium == true) { payMsg.value = t("Abonament activ — trafic nelimitat. Mulțumim!"); return@launch }
                    }
                    // When time runs out without premium, the waiting message is cleared.
                    payMsg.value = ""
                }
            }
            // Closing does not cancel a running payment poll.
            C3Text(t("Nu acum"), 14, C3.Muted, modifier = Modifier.clickable { open.value = false })
        }
        if (payMsg.value.isNotBlank()) C3Text(payMsg.value, 13, C3.Gold)
        C3Text(t("Plată securizată prin Paddle, în browser. Anulezi oricând."), 12, C3.Muted)
        C3Text(t("Plata este procesată în siguranță de Paddle. Abonamentul se reînnoiește automat, pentru aceeași perioadă și același preț, până îl anulezi din linkul din emailul cu chitanța sau contactând suportul."), 11, C3.Muted)
    }
}

/** „Am deja un abonament”: email → cod → verificare; la succes /me se reîncarcă și fereastra se închide. */
@Composable
internal fun RestoreDialog(st: AppState, open: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val msg = remember { mutableStateOf("") }
    // sent switches the dialog from the email step to the code step.
    val sent = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    VpnSheet(open) {
        C3Text(t("Recuperează abonamentul"), 22, bold = true)
        C3Text(t("Introdu emailul cu care ai plătit — primești un cod de 6 cifre și acest PC se leagă de abonament."), 13, C3.Muted)
        // Step one: only the email field.
        if (!sent.value) C3Field(email.value, { email.value = it }, "Email")
        else {
            C3Text(email.value, 14, bold = true)
            // Non-digits are dropped and the input is cut to six, so typing "12a34 5678" stores
            // "123456".
            C3Field(code.value, { v -> code.value = v.filter { it.isDigit() }.take(6) }, t("Codul din email (6 cifre)"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Enabled only with an "@" in the email and, in the code step, a full six-digit code;
            // busy is cleared after vpnRestoreFlow returns.
            C3Button(t(if (sent.value) "Verifică codul" else "Trimite codul"),
                enabled = !busy && "@" in email.value && (!sent.value || code.value.length == 6)) {
                busy = true
                scope.launch { vpnRestoreFlow(st, msg, sent, email, code, open); busy = false }
            }
            // Going back clears the code and message and shows the email field again, keeping the
            // typed address.
            if (sent.value) C3Text(t("Alt email / retrimite codul"), 13, C3.Blue,
                modifier = Modifier.clickable { sent.value = false; code.value = ""; msg.value = "" })
            else C3Text(t("Renunță"), 14, C3.Muted, modifier = Modifier.clickable { open.value = false })
        }
        if (msg.value.isNotBlank()) C3Text(msg.value, 13, C3.Gold)
    }
}
