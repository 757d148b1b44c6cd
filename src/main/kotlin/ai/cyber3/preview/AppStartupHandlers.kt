package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import java.awt.Desktop
import java.awt.Frame
import java.awt.desktop.AppHiddenEvent
import java.awt.desktop.AppHiddenListener
import java.awt.desktop.AppReopenedEvent
import java.awt.desktop.AppReopenedListener
import java.awt.desktop.ScreenSleepEvent
import java.awt.desktop.ScreenSleepListener

internal fun appStartupHandlers(
    st: AppState,
    windowVisible: MutableState<Boolean>,
    mainWin: MutableState<Frame?>,
    trayAt: MutableState<Pair<Int, Int>?>,
    trayClosedAt: MutableState<Long>,
    applicationScope: ApplicationScope,
) {
    // Wire window show/exit now that windowVisible & applicationScope are in scope.
    st.onRestore = {
        windowVisible.value = true
        mainWin.value?.let { w ->
            w.extendedState = w.extendedState and Frame.ICONIFIED.inv()
            // The line above clears only the ICONIFIED bit, keeping other state bits such as
            // maximized. Then the window is raised and focused.
            w.toFront(); w.requestFocus()
        }
    }
    // Pe Mac, clic pe tray cu meniul deschis (sau la mai puțin de 350 ms după
    // închiderea lui) îl închide în loc să-l redeschidă.
    st.onTrayMenu = { x, y ->
        if (!MacOs.isMac()) { trayAt.value = vzTrayMenuOrigin(x, y) }
        else {
            // The time is recorded while the menu is still open. A click within 350 ms after
            // closing it is ignored instead of reopening the menu.
            if (trayAt.value != null) trayClosedAt.value = System.currentTimeMillis()
            if (trayAt.value != null) { trayAt.value = null }
            else if (System.currentTimeMillis() - trayClosedAt.value >= 350L) {
                trayAt.value = vzTrayMenuOrigin(x, y)
            }
        }
    }
    // Not supported or denied Desktop calls throw; runCatching swallows them so the remaining
    // handlers still install.
    st.onExit = { applicationScope.exitApplication() }
    // Mac: clic pe dock când ascuns → reapare.
    if (MacOs.isMac()) runCatching {
        Desktop.getDesktop().addAppEventListener(object : AppReopenedListener {
            override fun appReopened(e: AppReopenedEvent?) { windowVisible.value = true }
        })
    }
    // Cmd+H (aplicație ascunsă) și repausul ecranului se semnalează în VzLive.
    if (MacOs.isMac()) runCatching {
        val d = Desktop.getDesktop()
        d.addAppEventListener(object : AppHiddenListener {
            override fun appHidden(e: AppHiddenEvent)   { VzLive.appHidden = true }
            override fun appUnhidden(e: AppHiddenEvent) { VzLive.appHidden = false }
        })
        d.addAppEventListener(object : ScreenSleepListener {
            override fun screenAboutToSleep(e: ScreenSleepEvent) { VzLive.screenOff = true }
            override fun screenAwoke(e: ScreenSleepEvent)        { VzLive.screenOff = false }
        })
    }
    // Cmd+, Preferences pe Mac → deschide setările.
    if (MacOs.isMac()) runCatching {
        // Preferences and About both open Settings and make the window visible.
        Desktop.getDesktop().setPreferencesHandler({
            st.screen = Screen.SETTINGS
            windowVisible.value = true
        })
    }
    // About pe Mac → deschide setările.
    if (MacOs.isMac()) runCatching {
        Desktop.getDesktop().setAboutHandler({
            st.screen = Screen.SETTINGS
            windowVisible.value = true
        })
    }
}
