/*
 * Backs up a chosen file or folder: Swing dialogs pick the source and a destination folder,
 * runBackup zips the source into the temp directory, copies the archive to the destination, checks
 * the copied length, then prunes older archives. Destination and retention persist as JSON in the
 * user's home folder through loadBackupConfig and saveBackupConfig. Archives are recognised by the
 * cyber3-backup_ prefix and .zip suffix, which both applyRetention and listBackups filter on,
 * newest first by modification time.
 */
package ai.cyber3.preview

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.swing.JFileChooser
import javax.swing.UIManager
import org.json.JSONObject

// Config persistă în user.home.
private val backupConfigFile = File(System.getProperty("user.home"), ".cyber3-backup.json")

/**
 * Any read or parse failure falls back to a default BackupConfig; missing keys give an empty
 * destination and a retention of 10.
 */
fun loadBackupConfig(): BackupConfig = runCatching {
    if (backupConfigFile.exists()) {
        val o = JSONObject(backupConfigFile.readText())
        BackupConfig(o.optString("destination", ""), o.optInt("retention", 10))
    } else BackupConfig()
}.getOrDefault(BackupConfig())

/**
 * Write errors are swallowed, so a failed save is silent to the caller.
 */
fun saveBackupConfig(c: BackupConfig) { runCatching {
    backupConfigFile.writeText(JSONObject().put("destination", c.destination).put("retention", c.retention).toString())
} }

/**
 * Switches Swing to the platform look and feel before each dialog; failures are ignored.
 */
private fun nativeLnf() { runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) } }

/** Dialog de selectare a unui fişier sau folder. Returnează path-ul sau null. */
fun pickFileOrFolder(): String? {
    nativeLnf()
    val ch = JFileChooser().apply {
        fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
        dialogTitle = t("Alege fișierul sau folderul de salvat")
    }
    // Cancelling or closing the dialog yields null.
    return if (ch.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) ch.selectedFile?.absolutePath else null
}

/** Dialog de selectare folder (destinaţie). */
fun pickDestinationFolder(): String? {
    nativeLnf()
    val ch = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = t("Alege folderul de pe serverul din sediu")
    }
    return if (ch.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) ch.selectedFile?.absolutePath else null
}

/**
 * Recursively writes entries named by their path below the source's parent, e.g. folder docs
 * holding a.txt gives docs/a.txt; an empty directory gets one entry ending in a slash so it
 * survives extraction, and an unreadable one is treated as empty.
 */
private fun zipInto(source: File, zos: ZipOutputStream, base: String) {
    if (source.isDirectory) {
        val children = source.listFiles().orEmpty()
        if (children.isEmpty()) zos.putNextEntry(ZipEntry("$base/")).also { zos.closeEntry() }
        else children.forEach { zipInto(it, zos, "$base/${it.name}") }
    } else {
        zos.putNextEntry(ZipEntry(base))
        FileInputStream(source).use { it.copyTo(zos) }
        zos.closeEntry()
    }
}

/**
 * Face backup-ul: arhivează [sourcePath] într-un .zip, îl copiază pe destinaţie,
 * aplică retenţia. [onProgress] primeşte mesaje de status pentru UI.
 */
fun runBackup(sourcePath: String, config: BackupConfig, onProgress: (String) -> Unit): BackupResult {
    val src = File(sourcePath)
    // Checks run in order and return the first failure message before any archive is written.
    if (sourcePath.isBlank() || !src.exists()) return BackupResult(false, t("Sursa nu există sau nu a fost aleasă."))
    if (config.destination.isBlank()) return BackupResult(false, t("Nu ai configurat destinația (serverul din sediu)."))
    val destDir = File(config.destination)
    // mkdirs also creates missing parents; a false result or an exception stops with the
    // inaccessible message.
    if (!destDir.exists() && !runCatching { destDir.mkdirs() }.getOrDefault(false))
        return BackupResult(false, t("Destinația nu e accesibilă: ") + config.destination)
    if (!destDir.isDirectory) return BackupResult(false, t("Destinația nu e un folder: ") + config.destination)

    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
    // Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
    // so a folder named My Docs gives cyber3-backup_My_Docs_<stamp>.zip.
    val safeName = src.name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "data" }
    val zipName = "cyber3-backup_${safeName}_${stamp}.zip"
    val tmp = File(System.getProperty("java.io.tmpdir"), zipName)
    val target = File(destDir, zipName)

    return try {
        onProgress(t("Arhivez ") + src.name + "…")
        // Zipping into the temp directory first means the destination only receives a finished
        // archive; closing the stream writes the zip's central directory before the copy reads it.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(tmp))).use { zos -> zipInto(src, zos, src.name) }
        onProgress(t("Copiez pe server…"))
        // A copy that fails partway leaves no archive under a backup name.
        try { FileInputStream(tmp).use { inp -> FileOutputStream(target).use { out -> inp.copyTo(out) } } }
        catch (e: Throwable) { runCatching { target.delete() }; throw e }
        // This early return still runs the finally block, so tmp is deleted here too; the short copy
        // is deleted so it is neither listed nor counted by the retention.
        if (target.length() != tmp.length()) { runCatching { target.delete() }; return BackupResult(false, t("Copierea pe server a eșuat (dimensiune diferită).")) }
        // Retention runs after the new archive is in place, so that archive counts toward the kept
        // number.
        applyRetention(destDir, config.retention)
        BackupResult(true, t("Backup salvat pe server ✓"), zipName, target.length())
    } catch (e: Throwable) {
        // Any exception, including one thrown by onProgress, becomes a failed result carrying its
        // message.
        BackupResult(false, t("Eroare la backup: ") + (e.message ?: e.toString()))
    } finally { runCatching { tmp.delete() } }
}

private fun applyRetention(dest: File, keep: Int) {
    // Zero or negative retention keeps every archive.
    if (keep <= 0) return
    val backups = dest.listFiles { f -> f.isFile && f.name.startsWith("cyber3-backup_") && f.name.endsWith(".zip") }
        ?.sortedByDescending { it.lastModified() } ?: return
    // With keep 3 and five archives, the two oldest by modification time are deleted; failed
    // deletions are ignored.
    backups.drop(keep).forEach { runCatching { it.delete() } }
}

/** Listează backup-urile existente pe destinaţie, cele mai noi primele. */
fun listBackups(destination: String): List<BackupEntry> {
    if (destination.isBlank()) return emptyList()
    val dir = File(destination)
    // A missing or unreadable folder makes listFiles return null, which gives an empty list.
    return dir.listFiles { f -> f.isFile && f.name.startsWith("cyber3-backup_") && f.name.endsWith(".zip") }
        ?.sortedByDescending { it.lastModified() }
        ?.map { BackupEntry(it.name, it.length(), it.lastModified()) } ?: emptyList()
}

/** Format human pentru dimensiuni (KB/MB/GB). */
fun humanSize(bytes: Long): String = when {
    // Binary units: 1,572,864 bytes gives 1.5 MB, while KB values are rounded to whole numbers.
    bytes >= 1_073_741_824L -> "%.1f GB".format(bytes / 1_073_741_824.0)
    bytes >= 1_048_576L -> "%.1f MB".format(bytes / 1_048_576.0)
    bytes >= 1_024L -> "%.0f KB".format(bytes / 1_024.0)
    else -> "$bytes B"
}
