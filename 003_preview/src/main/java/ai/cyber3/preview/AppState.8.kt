package ai.cyber3.preview

import androidx.compose.runtime.mutableStateOf
import java.awt.Color
import java.awt.MenuItem
import java.awt.MouseInfo
import java.awt.Point
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState {
    /**
     * Main dispatcher, so state is only written on the UI thread after each IO call returns.
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var tray: TrayIcon? = null
    private var onRestore: (() -> Unit)? = null
    var onExit: (() -> Unit)? = null
    var onTrayMenu: ((Int, Int) -> Unit)? = null

    // ---- Cont — autentificare cu cod pe email ----
    private val accEmailState = mutableStateOf(Account.email())
    private val accLoggedState = mutableStateOf(Account.loggedIn())
    private val accScansState = mutableStateOf<List<Account.ScanItem>?>(Account.cachedScans())
    private val accMsgState = mutableStateOf("")
    private val accBusyState = mutableStateOf(false)
    private val accCodeSentState = mutableStateOf(false)

    // ---- Cont ----
    var accEmail: String
        get() = accEmailState.value
        private set(v) { accEmailState.value = v }
    var accLogged: Boolean
        get() = accLoggedState.value
        private set(v) { accLoggedState.value = v }
    var accScans: List<Account.ScanItem>?
        get() = accScansState.value
        private set(v) { accScansState.value = v }
    var accMsg: String
        get() = accMsgState.value
        private set(v) { accMsgState.value = v }
    var accBusy: Boolean
        get() = accBusyState.value
        private set(v) { accBusyState.value = v }
    var accCodeSent: Boolean
        get() = accCodeSentState.value
        private set(v) { accCodeSentState.value = v }

    /** Cere codul de login pe emailul introdus. */
    fun accRequestCode(email: String) {
        // A call made while a request is in flight is dropped, not queued.
        if (accBusy) return
        accBusy = true; accMsg = ""
        scope.launch {
            val err = withContext(Dispatchers.IO) { Account.requestCode(email) }
            accBusy = false
            if (err == null) { accCodeSent = true; accMsg = t("Cod trimis — verifică emailul (și Spam).") }
            else accMsg = err
        }
    }
    /** Verifică codul primit pe email și conectează contul. */
    fun accVerify(email: String, code: String) {
        if (accBusy) return
        accBusy = true; accMsg = ""
        scope.launch {
            val err = withContext(Dispatchers.IO) { Account.verify(email, code) }
            accBusy = false
            if (err == null) {
                accLogged = true; accEmail = Account.email(); accCodeSent = false; accMsg = ""
                refreshVpnMe(); refreshAccScans(); refreshDevices()
                // Launched on its own so the notification does not wait for it; its result is
                // ignored.
                scope.launch { withContext(Dispatchers.IO) { Account.verifyDetails() } }
                notify(if (IS_VZ) "VPNZONE" else "CYBER3",
                       String.format(t("Conectat la contul %s"), accEmail))
            } else accMsg = err
        }
    }
    fun accLogout() {
        scope.launch {
            withContext(Dispatchers.IO) { Account.logoutRemote() }
            // Local state is cleared only after the remote logout call returns.
            accLogged = false; accEmail = ""; accScans = null; accDevices = null; accCodeSent = false; accMsg = ""
            refreshVpnMe()
        }
    }
    fun accCancelCode() { accCodeSent = false; accMsg = "" }
    fun refreshAccScans() {
        // With no session, the list is cleared without a network call.
        if (!Account.loggedIn()) { accScans = null; return }
        scope.launch {
            val r = withContext(Dispatchers.IO) { Account.listScans() }
            // A null list while still logged in keeps the account and only clears the list. Logged
            // out as well means the server session ended.
            if (r == null && !Account.loggedIn()) {   // sesiune expirată pe server → iese din cont
                accLogged = false; accEmail = ""
            }
            accScans = r
        }
    }

    private fun initTray() {
        try {
            if (!SystemTray.isSupported()) return
            val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB).also {
                val g = it.createGraphics(); g.color = Color(0xFF,0x00,0x00); g.fillRect(0,0,16,16); g.dispose()
            }
            val sz = SystemTray.getSystemTray().trayIconSize
            // Never below 16, matching the fallback image.
            val traySize = maxOf(sz.width, sz.height, 16)
            // Falls back to the plain 16x16 image when no sized shield is returned.
            val artImg = if (IS_VZ) (vzShieldSized(traySize) ?: img) else img
            val t = TrayIcon(artImg, if (IS_VZ) "VPNZONE" else "CYBER3.AI")
            t.isImageAutoSize = true
            val menu = PopupMenu()
            val openItem = MenuItem(if (IS_VZ) "Deschide VPNZONE" else "Deschide CYBER3")
            openItem.addActionListener { onRestore?.invoke() }
            val exitItem = MenuItem("Ieșire")
            exitItem.addActionListener { onExit?.invoke() }
            menu.add(openItem)
            menu.add(exitItem)
            if (IS_VZ) {
                // Meniu tray custom: poziția cursorului merge la callback-ul onTrayMenu; dacă nu
                // poate fi citită, se folosesc coordonatele evenimentului.
                t.addMouseListener(object : MouseAdapter() {
                    override fun mouseReleased(e: MouseEvent) {
                        // isPopupTrigger is read here on release; BUTTON3 also covers platforms
                        // that raise the trigger on press.
                        if (e.isPopupTrigger || e.button == MouseEvent.BUTTON3) {
                            val loc = runCatching { MouseInfo.getPointerInfo()?.location }.getOrNull()
                                ?: Point(e.xOnScreen, e.yOnScreen)
                            onTrayMenu?.invoke(loc.x, loc.y)
                        }
                    }
                })
            } else {
                // Only this branch attaches the popup menu.
                t.popupMenu = menu
            }
            t.addActionListener { onRestore?.invoke() }
            SystemTray.getSystemTray().add(t)
            // Set only after the icon is added; any failure leaves tray null with no error shown.
            tray = t
        } catch (_: Throwable) {}
    }
}
