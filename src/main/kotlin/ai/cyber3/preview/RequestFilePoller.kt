package ai.cyber3.preview

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// La fiecare 500 ms verifică fișierul de cerere; dacă există și a putut fi șters,
// reafișează fereastra prin `st.onRestore`.
suspend fun requestFilePoller(st: AppState) {
    val req: File = showRequestFile()
    while (true) {
        delay(500)
        val had = withContext(Dispatchers.IO) {
            // Deleting the file consumes the request, so each one restores once; errors count as
            // no request.
            runCatching { if (req.exists()) req.delete() else false }.getOrDefault(false)
        }
        if (had) st.onRestore?.invoke()
    }
}

// Fișierul de cerere: o a doua pornire îl scrie și iese; prima instanță îl citește mai sus.
fun showRequestFile(): File = File(System.getProperty("java.io.tmpdir"), Brand.tmpPrefix + "-show.request")
