/*
 * Builds the system tray icon, its popup menu and its red logo from an AppState, and keeps the
 * menu labels up to date. The item method creates each entry and stores it with its label function
 * in items. A coroutine watches the snapshot state and posts refresh to the AWT event thread.
 * Refresh recomputes every stored label and rewrites only those that changed.
 */
package ai.cyber3.preview

import androidx.compose.runtime.snapshotFlow
import java.awt.BasicStroke
import java.awt.Color
import java.awt.EventQueue
import java.awt.Graphics2D
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Iconița din bara de sistem + meniul ei. „Deschide X" îl aduce în față. „Scanează calculatorul" îl duce pe
 * tab-ul PC + pornește scanarea. Etichetele item-urilor sunt actualizate dinamic (refresh) doar când se schimbă.
 * Iconiță: contur cerc + cruci, în roșu (#FF0000).
 */
object MacTray {
    private var header: MenuItem? = null
    private var vpn: MenuItem? = null
    /**
     * Each menu entry paired with the function that computes its current text; refresh walks this
     * list.
     */
    private var items: List<Pair<MenuItem, () -> String>> = emptyList()

    /**
     * Returns null when the tray is unsupported, and also when any setup step throws, since
     * runCatching turns the exception into null.
     */
    fun install(st: AppState): TrayIcon? = runCatching {
        if (!SystemTray.isSupported()) return null
        val icon = TrayIcon(logoImage(), Brand.name)
        icon.isImageAutoSize = true
        val menu = PopupMenu()

        // The disabled header shows the status; because it is stored in items, refresh keeps its
        // text current.
        header = item(menu, { "${Brand.name} — ${t(st.status)}" }, enabled = false)
        menu.addSeparator()
        item(menu, { String.format(t("Deschide %s"), Brand.name) }) { st.onRestore?.invoke() }
        menu.addSeparator()
        vpn = item(menu, { vpnLabel(st) }) { toggleVpn(st) }
        item(menu, { t("Scanează calculatorul") }) { show(st, Screen.PC); st.startPcScan() }
        item(menu, { t("Scanează rețeaua") }) { show(st, Screen.GLOBALSCAN); st.startNetScan() }
        item(menu, { t("Verificare link") }) { show(st, Screen.MALWARE) }
        item(menu, { t("Verificare mesaje") }) { show(st, Screen.SCAM) }
        menu.addSeparator()
        item(menu, { t("Contul meu") }) { show(st, Screen.ACCOUNT) }
        item(menu, { t("Setări") }) { show(st, Screen.SETTINGS) }
        menu.addSeparator()
        item(menu, { t("Ieșire") }) { st.onExit?.invoke() }

        icon.popupMenu = menu
        // The icon's own action event restores the window, the same as the open item.
        icon.addActionListener { st.onRestore?.invoke() }
        SystemTray.getSystemTray().add(icon)

        // Observă vpnStatus/vpnBusy/status/lang → actualizează etichetele DOAR când se schimbă.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            // Reading these states inside snapshotFlow subscribes to them, and a new list is
            // emitted only when it is not equal to the previous one.
            snapshotFlow {
                listOf(st.vpnStatus, st.vpnBusy, st.status, LANG)
            }.collect {
                // The collector runs on Dispatchers.Default, so menu changes are posted to the AWT
                // event thread.
                EventQueue.invokeLater { refresh(st) }
            }
        }
        icon
    }.getOrNull()

    // Actualizează etichetele care s-au schimbat și starea item-ului VPN.
    private fun refresh(st: AppState) {
        // Each label runs in its own runCatching, so one failing label does not stop the rest from
        // updating.
        for ((mi, label) in items) runCatching {
            val l = label()
            if (mi.label != l) mi.label = l
        }
        // The VPN entry stays disabled while a VPN operation is in progress.
        runCatching { vpn?.isEnabled = !vpnBusyNow(st) }
    }

    // Contur ROȘU #FF0000, în trei rezoluții.
    private fun logoImage(): Image {
        val red = Color(0xFF, 0x00, 0x00)
        // Three sizes of the same drawing (22, 44 and 66 px), so a variant can be chosen to suit
        // the display scale.
        return BaseMultiResolutionImage(*arrayOf(
            logo(22, red), logo(44, red), logo(66, red)))
    }

    internal fun logo(px: Int, color: Color): BufferedImage {
        val img = BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        // Shapes are laid out on a 100-unit grid and scaled by k; for px = 22, k = 0.22, so the
        // 14-unit bar is about 3.1 px wide.
        val k = px / 100.0
        g.color = color
        // Cruce centrală + bare laterale.
        roundRect(g, k, 43.0, 17.0, 14.0, 66.0)
        roundRect(g, k, 17.0, 43.0, 66.0, 14.0)
        roundRect(g, k, 35.0, 15.0, 30.0, 8.0)
        roundRect(g, k, 35.0, 77.0, 30.0, 8.0)
        roundRect(g, k, 15.0, 35.0, 8.0, 30.0)
        roundRect(g, k, 77.0, 35.0, 8.0, 30.0)
        // Patru cruci mici în colțuri.
        for ((cx, cy) in listOf(30.0 to 30.0, 70.0 to 30.0, 30.0 to 70.0, 70.0 to 70.0)) {
            // A cross centred on (cx, cy); for (30, 30) the vertical bar spans x from 26.5 to 33.5
            // and y from 22 to 38.
            roundRect(g, k, cx - 3.5, cy - 8.0, 7.0, 16.0)
            roundRect(g, k, cx - 8.0, cy - 3.5, 16.0, 7.0)
        }
        // Contur cerc.
        g.stroke = BasicStroke((5.0 * k).toFloat())
        // The 93-unit circle starts at 3.5, and half the 5-unit stroke is 2.5, so the ring spans
        // from 1 to 99 and stays inside the image.
        g.draw(Ellipse2D.Double(3.5 * k, 3.5 * k, 93.0 * k, 93.0 * k))
        g.dispose()
        return img
    }

    private fun item(menu: PopupMenu, label: () -> String, enabled: Boolean = true,
                     action: (() -> Unit)? = null): MenuItem {
        val mi = MenuItem(label())
        mi.isEnabled = enabled
        // Exceptions from an action are caught here, so they never reach the AWT event thread.
        if (action != null) mi.addActionListener { runCatching { action() } }
        menu.add(mi)
        items = items + (mi to label)
        return mi
    }

    private fun roundRect(g: Graphics2D, k: Double, x: Double, y: Double,
                          w: Double, h: Double) {
        g.fill(RoundRectangle2D.Double(x * k, y * k, w * k, h * k, 3.0 * k, 3.0 * k))
    }
}
