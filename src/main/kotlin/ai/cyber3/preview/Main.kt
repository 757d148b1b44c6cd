package ai.cyber3.preview

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.Frame
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import kotlin.system.exitProcess
import kotlinx.coroutines.launch

// Lacătul „o singură instanță” (Brand.lockName, în directorul temporar), ținut cât rulează programul.
private var instanceLock: FileLock? = null

/**
 * Pornirea: profilul VZ, AWT pe macOS, modul autotest (`--selftest` / `--selftest=vpn`), o singură
 * instanță, înrolarea SOC tăcută, apoi fereastra principală. Închiderea ferestrei o ascunde în tray;
 * „Ieșire” din tray închide programul.
 */
fun main(args: Array<String>) {
    Brand.migrateVzProfileOnce()
    MacOs.configureAwt()
    args.firstOrNull { it == "--selftest" || it.startsWith("--selftest=") }?.let {
        vzSelfTest(it.substringAfter("=", "citire"))
        exitProcess(0)
    }
    instanceLock = runCatching {
        RandomAccessFile(File(System.getProperty("java.io.tmpdir"), Brand.lockName), "rw").channel.tryLock()
    }.getOrNull()
    // A doua pornire: cere primei instanțe să-și arate fereastra (requestFilePoller) și iese.
    if (instanceLock == null) {
        runCatching { showRequestFile().writeText("show") }
        exitProcess(0)
    }
    Thread { runCatching { SocAgent.maybeSilentEnroll(args) } }.apply { isDaemon = true }.start()

    application {
        val st = remember { AppState() }
        val windowVisible = remember { mutableStateOf(true) }
        val mainWin = remember { mutableStateOf<Frame?>(null) }
        val trayAt = remember { mutableStateOf<Pair<Int, Int>?>(null) }
        val trayClosedAt = remember { mutableStateOf(0L) }
        LaunchedEffect(Unit) {
            appStartupHandlers(st, windowVisible, mainWin, trayAt, trayClosedAt, this@application)
            if (MacOs.isMac() && !IS_VZ) MacTray.install(st)   // VZ pe macOS păstrează iconița cu meniul propriu (initTray)
            // QA: VZ_QA_TRAY_MENU deschide meniul tray VZ lângă colțul ecranului (fără clic pe tray).
            if (IS_VZ && System.getenv("VZ_QA_TRAY_MENU") != null) launch { trayPositionSetter(trayAt) }
            requestFilePoller(st)
        }
        val content = remember { MainWindowContent(st, windowVisible, mainWin) }
        Window(
            onCloseRequest = { windowVisible.value = false },
            state = rememberWindowState(width = 1180.dp, height = 800.dp),
            visible = windowVisible.value,
            title = Brand.name,
        ) {
            LaunchedEffect(Unit) { applyWindowIcons() }
            // VZ: la fiecare reafișare, fereastra rămâne deasupra câteva secunde.
            if (IS_VZ) LaunchedEffect(windowVisible.value) { flashUntilShown(windowVisible) }
            content(this)
        }
        if (IS_VZ) VzTrayMenu(st, trayAt)
    }
}
