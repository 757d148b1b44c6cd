/*
 * Draws the main VPN window: a fixed starry background and a server globe fill the window, a
 * scrolling VPN panel sits on the start side, account and settings buttons sit in the top-end
 * corner, and the plan and restore dialogs are hosted last. All status comes from AppState. The
 * connect card and the tray menu share vzVpnLabel and vzToggleVpn, so the button text and what a
 * click does always agree. The tray menu is a small undecorated dialog placed by vzTrayMenuOrigin
 * so it stays on screen, and it closes on focus loss, on Escape or after an action.
 */
package ai.cyber3.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import javax.swing.Timer
import java.util.concurrent.atomic.AtomicBoolean

// ── VPNZONE: fereastra cu globul în prim-plan, panoul VPN și meniul tray propriu. ──

private const val TRAY_W = 300
/**
 * TRAY_W and TRAY_H are used twice: as the dialog size in dp and as pixel offsets in
 * vzTrayMenuOrigin. Changing one value changes both.
 */
private const val TRAY_H = 300

/** Rădăcina VPNZONE: globul pe toată fereastra, panoul VPN la stânga; Setări și Cont cu săgeata „înapoi”. */
@Composable
internal fun VzApp(st: AppState) {
    // These flags are shared with child composables: plans is raised by the connect card and
    // VpnUsage and is passed to PlanPicker, restore is passed to VpnUsage and RestoreDialog, and
    // payMsg is passed to VpnUsage and PlanPicker.
    val plans = remember { mutableStateOf(false) }
    val restore = remember { mutableStateOf(false) }
    val payMsg = remember { mutableStateOf("") }
    // The same GlobeControl instance is kept across recompositions and passed to ServerGlobe every
    // time.
    val ctrl = remember { GlobeControl() }
    // This runs once when VzApp enters composition. It sits before the settings/account branch, so
    // switching to those screens and back does not fetch the account and node list again.
    LaunchedEffect(Unit) { st.refreshVpnMe(); st.refreshVpnNodes() }
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(C3.BgTop, C3.BgBottom)))) {
        // On the settings and account screens, return@Box ends the content early. The globe,
        // panel, corner buttons and both dialogs are then not composed at all.
        if (st.screen == Screen.SETTINGS || st.screen == Screen.ACCOUNT) {
            Column(Modifier.fillMaxSize()) {
                BackLink(st, Brand.name)
                Box(Modifier.weight(1f).fillMaxWidth()) { if (st.screen == Screen.SETTINGS) SettingsScreen(st) else AccountScreen(st) }
            }
            return@Box
        }
        VzStars()
        // The globe's side inset is 372 dp in pixels. It goes on the left normally and on the
        // right under isRtl(), matching the 360 dp panel, which the Box places at its start edge.
        val panel = with(LocalDensity.current) { 372.dp.toPx() }
        ServerGlobe(st, Modifier.fillMaxSize(), ctrl, insL = if (isRtl()) 0f else panel, insR = if (isRtl()) panel else 0f,
            inset = GlobeInset(top = 48.dp, bottom = 36.dp))
        // The panel scrolls vertically so every card stays reachable when the window is short.
        Column(Modifier.width(360.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            C3Text(Brand.name, 26, bold = true)
            C3Text(String.format(t("Traficul tău, filtrat de motorul SOC %s — oriunde. Mereu activ."), Brand.otherName), 13, C3.Muted)
            VzConnectCard(st, plans)
            C3Card { VpnUsage(st, plans, restore, payMsg) }
            C3Card {
                C3Text(t("Servere"), 16, bold = true)
                C3Text(String.format(t("Ales: %s"), vpnNodeLabel(st.vpnNode)), 13, C3.Muted, modifier = Modifier.padding(bottom = 6.dp))
                ServerList(st)
            }
        }
        Row(Modifier.align(Alignment.TopEnd).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            C3Button(t(if (st.accLogged) "Contul meu" else "Conectează-te"), color = C3.Card) { goTo(st, Screen.ACCOUNT) }
            C3Button("⚙  " + t("Setări"), color = C3.Card) { goTo(st, Screen.SETTINGS) }
        }
        C3Text(t("Rotește globul cu mouse-ul · apasă pe un punct verde ca să alegi serverul · Ctrl + rotița pentru zoom").vzMac("zoom"), 12, C3.Muted,
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp))
        // These are composed last in the Box, so anything they draw sits above the globe and the
        // panel.
        PlanPicker(st, plans, payMsg)
        RestoreDialog(st, restore)
    }
}

/** Eticheta comutatorului VPN (ca în meniul macOS): pregătire, oprire, pornire sau VPN-ul gratuit. */
internal fun vzVpnLabel(st: AppState): String {
    // An unknown account (vpnMe null) counts as not premium, so it gets the free wording.
    val premium = st.vpnMe?.premium == true
    // The branches are checked in order, so setup-required wins over every other status. Example:
    // vpnMe null with a status other than UP or SETUP_REQUIRED falls through to the last,
    // free-activation label.
    return t(when {
        st.vpnStatus == Vpn.Status.SETUP_REQUIRED -> "Pregătește VPN-ul (o singură dată)"
        st.vpnStatus == Vpn.Status.UP -> if (premium) "Oprește VPN-ul" else "Oprește VPN-ul gratuit"
        premium -> "Pornește VPN-ul"
        else -> "Activează VPN gratuit"
    })
}

/**
 * When setup is required, the requested on/off value is ignored and setup runs instead. Callers
 * pass the opposite of the current UP state.
 */
private fun vzToggleVpn(st: AppState, on: Boolean) = when {
    st.vpnStatus == Vpn.Status.SETUP_REQUIRED -> st.vpnRunSetup()
    on -> st.vpnConnect()
    else -> st.vpnDisconnect()
}

@Composable
private fun VzConnectCard(st: AppState, plans: MutableState<Boolean>) = C3Card {
    val s = st.vpnStatus
    val up = s == Vpn.Status.UP
    val free = st.vpnMe?.premium != true
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot is green when the tunnel is up and danger-coloured for ERROR or CAP_REACHED.
        // Every other status shows muted.
        Box(Modifier.size(12.dp).background(if (up) C3.Green else if (s == Vpn.Status.ERROR || s == Vpn.Status.CAP_REACHED) C3.Danger else C3.Muted, CircleShape))
        C3Text(vpnStatusText(s), 18, if (up) C3.Green else C3.White, bold = true, modifier = Modifier.padding(start = 10.dp))
    }
    if (up) C3Text(String.format(t("Server: %s"), vpnNodeLabel(st.vpnNode)), 13, C3.Muted)
    // At most one explanation is shown. The error branch needs a non-blank vpnDetail, and the
    // free-limit note appears only when the tunnel is up and the account is not premium.
    when {
        s == Vpn.Status.CAP_REACHED -> {
            C3Text(t("Ai atins limita VPN-ului gratuit de azi"), 14, C3.Warn, bold = true, modifier = Modifier.padding(top = 6.dp))
            C3Text(t("Ai folosit protecția VPN gratuită de azi. Treci la Nelimitat ca să fii protejat non-stop, pe orice rețea."), 13, C3.Muted)
            C3Button(t("Vezi Premium"), color = C3.Gold, modifier = Modifier.padding(top = 8.dp)) { plans.value = true }
        }
        s == Vpn.Status.ERROR && st.vpnDetail.isNotBlank() -> C3Text(st.vpnDetail, 13, C3.Muted, modifier = Modifier.padding(top = 6.dp))
        s == Vpn.Status.SETUP_REQUIRED -> C3Text(String.format(t("Ca tunelul VPN să funcționeze, aplicația instalează o singură dată componenta WireGuard și serviciul de fundal %s (cere confirmare de administrator). După asta, totul merge fără drepturi speciale."), Brand.name), 13, C3.Muted, modifier = Modifier.padding(top = 6.dp))
        up && free -> C3Text(t("VPN-ul gratuit te protejează chiar acum — cu limită de 300 MB pe zi. Nelimitat păstrează exact această protecție pornită non-stop, pe orice rețea, fără limită."), 13, C3.Muted, modifier = Modifier.padding(top = 6.dp))
    }
    // The setup label is shown independently of the explanation above, so both can appear
    // together.
    if (st.vpnSetupLabel.isNotBlank()) C3Text(st.vpnSetupLabel, 13, C3.Warn, modifier = Modifier.padding(top = 6.dp))
    // The button is disabled while vpnBusy, so a second click cannot start another connect or
    // disconnect. It turns danger-coloured when clicking it would stop the tunnel.
    C3Button(vzVpnLabel(st), enabled = !st.vpnBusy, color = if (up) C3.Danger else C3.Blue, modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
        vzToggleVpn(st, !up)
    }
}

// fundalul: stele fixe (VzRng, aceeași sămânță → același cer)
@Composable
private fun VzStars() {
    // The fixed seed and remember give the same 160 stars on every run and every recomposition.
    val stars = remember { VzRng(7).let { r -> List(160) { Triple(r.next().toFloat(), r.next().toFloat(), r.next().toFloat()) } } }
    Canvas(Modifier.fillMaxSize()) {
        // x and y are scaled by the canvas size; a drives both alpha and radius. Example: a = 0.5
        // gives alpha 0.275 and radius 1.1 px.
        for ((x, y, a) in stars) drawCircle(C3.White.copy(alpha = 0.1f + 0.35f * a), 0.6f + a, Offset(x * size.width, y * size.height))
    }
}

/** Colțul stânga-sus al meniului tray pentru un clic la (x, y): lipit de punct, spre interiorul ecranului. */
fun vzTrayMenuOrigin(x: Int, y: Int): Pair<Int, Int> {
    // maximumWindowBounds is the usable desktop area. If the call throws, as it does in a headless
    // environment, a 1920×1080 area at the origin is used instead.
    val b = runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }.getOrNull() ?: Rectangle(0, 0, 1920, 1080)
    // The menu's right edge is placed at the click, then clamped to the screen. maxOf keeps the
    // range non-empty when the screen is narrower than the menu, since coerceIn throws otherwise.
    // Example: x = 100 gives −200, which is clamped to 0.
    val ox = (x - TRAY_W).coerceIn(b.x, maxOf(b.x, b.x + b.width - TRAY_W))
    // tray jos (Windows) → meniul deasupra punctului; bara de sus (macOS) → dedesubt
    val oy = (if (y > b.y + b.height / 2) y - TRAY_H else y).coerceIn(b.y, maxOf(b.y, b.y + b.height - TRAY_H))
    return ox to oy
}

/** Meniul tray VPNZONE: fereastră mică fără decor la [trayAt]; se închide la pierderea focusului sau la Escape. */
@Composable
fun VzTrayMenu(st: AppState, trayAt: MutableState<Pair<Int, Int>?>) {
    // When no position is set, nothing is composed. Setting trayAt to null is how every path
    // closes the menu.
    val at = trayAt.value ?: return
    val close = { trayAt.value = null }
    // key(at) rebuilds the dialog for each new click position; otherwise the remembered dialog
    // state would keep the old position.
    key(at) {
        DialogWindow(onCloseRequest = close, state = rememberDialogState(WindowPosition(at.first.dp, at.second.dp), DpSize(TRAY_W.dp, TRAY_H.dp)),
            title = Brand.name, undecorated = true, resizable = false, alwaysOnTop = true, onKeyEvent = EscapeKeyHandler(close)) {
            DisposableEffect(window) {
                // had is shared by the focus listener and the timer. The timer stops asking for
                // focus once had is true.
                val had = AtomicBoolean()
                val fl = FocusLossListener(had, close)
                window.addWindowFocusListener(fl)
                // Deschis din tray, dialogul nu primește mereu focusul: îl cere până îl are.
                val guard = Timer(150, null)
                // Every 150 ms the timer either stops or brings the window forward and asks for
                // focus again.
                guard.addActionListener { if (had.get()) guard.stop() else { window.toFront(); window.requestFocus() } }
                guard.start()
                // This object is the effect's dispose result. It is built from the timer, the
                // window scope and the listener.
                FocusGuardDisposable(guard, this@DialogWindow, fl)
            }
            VzTrayMenuContent(st, close)
        }
    }
}

/**
 * Lays out the menu body: a header with the status, toggle rows built from VzQuick entries, a
 * divider, then actions that each run and then call close.
 */
@Composable
private fun VzTrayMenuContent(st: AppState, close: () -> Unit) =
    Column(Modifier.fillMaxSize().background(C3.BgTop).border(1.dp, C3.CardLine).padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 6.dp)) {
            C3Text(Brand.name, 16, bold = true, modifier = Modifier.weight(1f))
            C3Text(vpnStatusText(st.vpnStatus), 12, if (st.vpnStatus == Vpn.Status.UP) C3.Green else C3.Muted)
        }
        // Each entry carries an icon, a title, the current on state and a setter. The VPN row
        // ignores clicks while a VPN job is busy.
        val quick = listOf(
            VzQuick("◉", vzVpnLabel(st), st.vpnStatus == Vpn.Status.UP) { if (!st.vpnBusy) vzToggleVpn(st, it) },
            VzQuick("↻", t("Pornește odată cu Windows").vzMac("autostart"), VzPrefs.autostart) { VzPrefs.changeAutostart(it) },
            VzQuick("⚡", t("Auto-conectare la pornirea Windows").vzMac("autoconnect"), VzPrefs.autoConnect) { VzPrefs.changeAutoConnect(it) },
            VzQuick("✉", t("Notificări"), VzPrefs.notify) { VzPrefs.changeNotify(it) },
        )
        // The whole row is the click target. It passes the inverse of the on value read at this
        // composition.
        for (q in quick) Row(Modifier.fillMaxWidth().clickable { q.set(!q.on) }.padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
            C3Text(q.icon, 15, modifier = Modifier.width(28.dp))
            C3Text(q.title, 13, modifier = Modifier.weight(1f))
            // The switch is a rounded track whose white thumb is aligned to the end when on and to
            // the start when off.
            Box(Modifier.size(34.dp, 18.dp).background(if (q.on) C3.Blue else C3.CardSoft, RoundedCornerShape(9.dp)).padding(2.dp),
                contentAlignment = if (q.on) Alignment.CenterEnd else Alignment.CenterStart) {
                Box(Modifier.size(14.dp).background(C3.White, CircleShape))
            }
        }
        Box(Modifier.fillMaxWidth().padding(vertical = 6.dp).height(1.dp).background(C3.CardLine))
        // The settings entry clears VzNav.backTo before showing settings. Exit only does something
        // when onExit is set.
        for ((label, act) in listOf<Pair<String, () -> Unit>>(
            t("Deschide VPNZONE") to { show(st, Screen.HOME) },
            t("Toate setările") to { VzNav.backTo = null; show(st, Screen.SETTINGS) },
            t("Ieșire") to { st.onExit?.invoke() },
        )) C3Text(label, 13, modifier = Modifier.fillMaxWidth().clickable { act(); close() }.padding(vertical = 6.dp))
    }
