/*
 * Builds the desktop menu bars for two app variants from one shared AppState: a full menu for the
 * main window and a smaller VPN-and-settings menu for the VPN-only window. Menu items mostly write
 * st.screen and then call st.onRestore, so the window comes forward already showing the chosen
 * section. The VPN items read vpnStatus and vpnBusy on each composition to pick their label and
 * enabled state. Their clicks call into AppState's connect, disconnect or setup methods.
 */
package ai.cyber3.preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar

/**
 * The screen is set before onRestore runs, so the restored window opens on the new section.
 * onRestore may be null; then only the section changes.
 */
internal fun show(st: AppState, s: Screen) { st.screen = s; st.onRestore?.invoke() }
/**
 * Only the vpnBusy flag stops a click. UP disconnects, and every other status jumps to the VPN
 * screen before connecting, so progress shows where the user lands.
 */
internal fun toggleVpn(st: AppState) { if (st.vpnBusy) return; if (st.vpnStatus == Vpn.Status.UP) st.vpnDisconnect() else { show(st, Screen.VPN); st.vpnConnect() } }
/**
 * Any status other than the three listed, such as SETUP_REQUIRED, falls through to the start
 * label.
 */
internal fun vpnLabel(st: AppState): String = when (st.vpnStatus) {
    Vpn.Status.UP -> t("Oprește VPN-ul"); Vpn.Status.CONNECTING -> t("Se conectează…")
    Vpn.Status.DISCONNECTING -> t("Se deconectează…"); else -> t("Pornește VPN-ul")
}
/**
 * True while a request is pending or the status is between states. The menus use it to disable the
 * VPN toggle so a second click cannot start an overlapping transition.
 */
internal fun vpnBusyNow(st: AppState): Boolean =
    st.vpnBusy || st.vpnStatus == Vpn.Status.CONNECTING || st.vpnStatus == Vpn.Status.DISCONNECTING

/** Menu bar of the main window: protection, VPN, checks, account and help menus. */
@Composable
fun FrameWindowScope.MacMenuBar(st: AppState) {
    val busy = vpnBusyNow(st)
    MenuBar {
        Menu(t("Protecție")) {
            // remember(st) keeps one lambda instance per AppState across recompositions instead of
            // allocating a new click handler every time the menu bar recomposes.
            Item(t("Tablou de bord"), shortcut = KeyShortcut(Key.One, meta = true), onClick = remember(st) { { macMenuBarGo(st, Screen.HOME) } })
            Separator()
            // Navigation happens before the scan starts, so the window already shows the screen
            // for that scan. Cmd+R runs the PC scan and Cmd+Shift+R the network scan.
            Item(t("Scanează calculatorul"), shortcut = KeyShortcut(Key.R, meta = true), onClick = remember(st) { { macMenuBarGo(st, Screen.PC); st.startPcScan() } })
            Item(t("Scanează rețeaua"), shortcut = KeyShortcut(Key.R, meta = true, shift = true), onClick = remember(st) { { macMenuBarGo(st, Screen.GLOBALSCAN); st.startNetScan() } })
            Separator()
            Item(t("Monitorizare scurgeri"), onClick = remember(st) { { macMenuBarGo(st, Screen.MONITOR) } })
            Item(t("Protecție browser"), onClick = remember(st) { { macMenuBarGo(st, Screen.BROWSER) } })
            Item(t("Backup"), onClick = remember(st) { { macMenuBarGo(st, Screen.BACKUP) } })
        }
        Menu("VPN") {
            // Shares Cmd+K with the VPN-only menu. The label and enabled state are recomputed each
            // composition, but the click handler is remembered only on st.
            Item(vpnLabel(st), enabled = !busy, shortcut = KeyShortcut(Key.K, meta = true), onClick = remember(st) { { toggleVpn(st) } })
            Separator()
            Item(t("CYBER3 VPN"), shortcut = KeyShortcut(Key.Two, meta = true), onClick = remember(st) { { macMenuBarGo(st, Screen.VPN) } })
        }
        Menu(t("Verificări")) {
            Item(t("Verificare mesaje"), onClick = remember(st) { { macMenuBarGo(st, Screen.SCAM) } })
            Item(t("Verificare link"), onClick = remember(st) { { macMenuBarGo(st, Screen.MALWARE) } })
            Item(t("Verificare număr"), onClick = remember(st) { { macMenuBarGo(st, Screen.NUM) } })
            Item(t("Verificare email"), onClick = remember(st) { { macMenuBarGo(st, Screen.BREACH) } })
            Item(t("Verificare parolă"), onClick = remember(st) { { macMenuBarGo(st, Screen.PWD) } })
        }
        Menu(t("Cont")) {
            Item(t("Contul meu"), onClick = remember(st) { { macMenuBarGo(st, Screen.ACCOUNT) } })
            Item(t("Setări"), onClick = remember(st) { { macMenuBarGo(st, Screen.SETTINGS) } })
        }
        Menu(t("Ajutor")) {
            Item(t("Ghid: cum funcționează & cum se folosește"), onClick = remember(st) { { macMenuBarGo(st, Screen.SETTINGS) } })
            Item("website.example", onClick = remember { { MacOs.open("https://website.example") } })
        }
    }
}

/**
 * Menu bar of the VPN-only app: a VPN menu (connect, disconnect or one-time setup, and open the
 * window) and a quick settings menu with the preference toggles, all settings and the account.
 */
@Composable
fun FrameWindowScope.VzMacMenuBar(st: AppState) {
    val status = st.vpnStatus
    val up = status == Vpn.Status.UP
    // A missing vpnMe counts as not premium.
    val premium = st.vpnMe?.premium ?: false
    val busy = vpnBusyNow(st)
    MenuBar {
        Menu("VPN") {
            // Order matters: SETUP_REQUIRED wins over everything, then UP, then premium. For
            // example, status UP with premium false still shows the stop label.
            val label = when {
                status == Vpn.Status.SETUP_REQUIRED -> t("Pregătește VPN-ul (o singură dată)"); up -> t("Oprește VPN-ul"); premium -> t("Pornește VPN-ul"); else -> t("Activează VPN gratuit")
            }
            // status and up are keys because the lambda captures them. Without the keys, the
            // remembered handler would keep acting on the status from its first composition.
            Item(label, enabled = !busy, shortcut = KeyShortcut(Key.K, meta = true), onClick = remember(st, status, up) { {
                st.onRestore?.invoke()
                // Uses the same priority order as the label, so the action always matches the text
                // shown.
                when { status == Vpn.Status.SETUP_REQUIRED -> st.vpnRunSetup(); up -> st.vpnDisconnect(); else -> st.vpnConnect() }
            } })
            Separator()
            Item(t("Deschide VPNZONE"), shortcut = KeyShortcut(Key.One, meta = true), onClick = remember(st) { { st.screen = Screen.HOME; st.onRestore?.invoke() } })
        }
        Menu(t("Setări rapide")) {
            val autostart = VzPrefs.autostart
            // The checkbox shows the value read in this composition. A toggle only calls the
            // change function, and the new value appears once VzPrefs is read again.
            CheckboxItem(t("Pornește odată cu Windows").vzMac("autostart"), autostart, onCheckedChange = remember { { VzPrefs.changeAutostart(it) } })
            val autoConnect = VzPrefs.autoConnect
            CheckboxItem(t("Auto-conectare la pornirea Windows").vzMac("autoconnect"), autoConnect, onCheckedChange = remember { { VzPrefs.changeAutoConnect(it) } })
            val notify = VzPrefs.notify
            CheckboxItem(t("Notificări"), notify, onCheckedChange = remember { { VzPrefs.changeNotify(it) } })
            Separator()
            Item(t("Toate setările"), onClick = remember(st) { { vzMacMenuBarPanel(st, Screen.SETTINGS) } })
            // Both label variants open the same ACCOUNT panel.
            val accountLabel = if (st.accLogged) t("Contul meu") else t("Conectează-te")
            Item(accountLabel, onClick = remember(st) { { vzMacMenuBarPanel(st, Screen.ACCOUNT) } })
        }
    }
}

/** Switches to a section and restores the main window. */
private fun macMenuBarGo(st: AppState, s: Screen) { show(st, s) }

/** Clears the back target, switches to a section (refreshing account data for the account section)
 *  and restores the main window. */
private fun vzMacMenuBarPanel(st: AppState, s: Screen) {
    // Clearing the back target first means a panel opened from the menu starts with no back
    // target.
    VzNav.backTo = null
    st.screen = s
    // Both account refreshes are started before the window is restored.
    if (s == Screen.ACCOUNT) st.refreshAccScans()
    if (s == Screen.ACCOUNT) st.refreshDevices()
    st.onRestore?.invoke()
}
