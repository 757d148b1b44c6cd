/*
 * Builds standalone HTML reports from network-scan results and from markdown account text, writes
 * them under a reports folder in the user's home, and opens them in the platform viewer. Both
 * writers get their folder from dir(), run every inserted text through esc(), and return null
 * instead of throwing when anything in their block fails. writeNet assembles a fixed page of
 * counters, findings and a host table sorted by IPv4 value. writeAccount converts a small markdown
 * subset line by line, using two flags to track open lists and tables.
 */
package ai.cyber3.preview

import java.awt.Desktop
import java.io.File
import java.net.InetAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** Export rapoarte HTML în ~/Documents/CYBER3/Rapoarte. */
object ScanReport {

    /**
     * Falls back to the home folder when there is no Documents directory, and calls mkdirs on
     * every call; its result is ignored, so a failed creation only surfaces later, when a file is
     * written.
     */
    fun dir(): File {
        val docs = File(System.getProperty("user.home"), "Documents")
        val base = if (docs.isDirectory) docs else File(System.getProperty("user.home"))
        return File(base, "CYBER3/Rapoarte").also { it.mkdirs() }
    }

    /**
     * The ampersand must be replaced first; otherwise the ampersands just inserted for the other
     * entities would be escaped again. Single quotes are left as they are, and every attribute
     * built here uses double quotes.
     */
    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun ipKey(ip: String): Long {
        var a = 0L
        for (p in ip.split('.')) a = a * 256 + (p.toLongOrNull() ?: 0L)
        return a
    }

    /** Raport HTML pentru un scan global (hosturi + findings). */
    fun writeNet(
        subnets: List<String>,
        hostsFound: Int,
        hosts: List<JSONObject>,
        issues: List<PcIssue>,
        summary: String,
    ): File? = runCatching {
        val now = LocalDateTime.now()
        // The name is precise only to the minute, so two scans in the same minute write to the
        // same file.
        val f = File(dir(), "GlobalScan-" + now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm")) + ".html")
        val high = issues.count { it.sev == Sev.HIGH }
        val med = issues.count { it.sev == Sev.MEDIUM }
        // Every issue that is neither HIGH nor MEDIUM is counted as low.
        val low = issues.size - high - med
        // If the host-name lookup fails, the name is empty and the separator plus name are left
        // out of the header line.
        val pc = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("")

        val sb = StringBuilder()
        sb.append("<!doctype html><html lang=\"").append(LANG).append("\"><head><meta charset=\"utf-8\">")
            .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
            .append("<title>CYBER3 Global Scan — ").append(esc(now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))))
            .append("</title><style>")
        sb.append("body{font-family:Segoe UI,Arial,sans-serif;margin:0;background:#f4f6fa;color:#0b1b33}")
        sb.append("main{max-width:960px;margin:0 auto;padding:24px 16px}")
        sb.append("h1{margin:0 0 4px;font-size:24px}h2{font-size:17px;margin:28px 0 10px}")
        sb.append(".m{color:#55627a;font-size:13px}")
        sb.append(".k{display:flex;gap:10px;flex-wrap:wrap;margin:16px 0}")
        sb.append(".k div{background:#fff;border:1px solid #d8deea;border-radius:12px;padding:12px 16px;min-width:120px}")
        sb.append(".k b{display:block;font-size:22px}")
        sb.append(".c{background:#fff;border:1px solid #d8deea;border-radius:12px;padding:12px 16px;margin:8px 0}")
        sb.append(".H{border-left:5px solid #d6262e}.M{border-left:5px solid #e5a000}.L{border-left:5px solid #8a96ab}")
        sb.append("table{border-collapse:collapse;width:100%;background:#fff;font-size:13px}td,th{border:1px solid #d8deea;padding:6px 8px;text-align:left}th{background:#eef2f8}")
        sb.append("pre{white-space:pre-wrap;font-family:inherit;margin:0}")
        sb.append("@media print{body{background:#fff}}</style></head><body><main>")

        sb.append("<h1>CYBER3 Global Scan</h1><div class=\"m\">")
            .append(esc(t("Raport generat de aplicația CYBER3"))).append(" · ")
            .append(esc(now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))))
            .append(if (pc.isNotBlank()) " · " + esc(pc) else "").append(" · ")
            .append(esc(subnets.joinToString(", "))).append("</div>")

        // hostsFound comes from the caller and can differ from hosts.size, which counts only the
        // host objects passed in.
        sb.append("<div class=\"k\"><div><b>").append(hostsFound).append("</b>").append(esc(t("dispozitive descoperite"))).append("</div>")
        sb.append("<div><b>").append(hosts.size).append("</b>").append(esc(t("cu servicii deschise"))).append("</div>")
        sb.append("<div><b style=\"color:#d6262e\">").append(high).append("</b>").append(esc(t("critice/mari"))).append("</div>")
        sb.append("<div><b style=\"color:#e5a000\">").append(med).append("</b>").append(esc(t("medii"))).append("</div>")
        sb.append("<div><b>").append(low).append("</b>").append(esc(t("mici"))).append("</div></div>")

        sb.append("<h2>").append(esc(t("Rezumat"))).append("</h2><div class=\"c\"><pre>").append(esc(summary)).append("</pre></div>")

        sb.append("<h2>").append(esc(t("Constatări și remediere"))).append("</h2>")
        // An empty list gets a placeholder card, and the loop below then adds nothing.
        if (issues.isEmpty()) sb.append("<div class=\"c\">").append(esc(t("Nicio expunere găsită."))).append("</div>")
        for (issue in issues) {
            // The letter picks one of the H/M/L left-border colours defined in the stylesheet
            // above.
            val cls = when (issue.sev) { Sev.HIGH -> "H"; Sev.MEDIUM -> "M"; Sev.LOW -> "L" }
            sb.append("<div class=\"c ").append(cls).append("\"><b>").append(esc(issue.title))
                .append("</b><div class=\"m\">").append(esc(issue.detail)).append("</div></div>")
        }

        sb.append("<h2>").append(esc(t("Dispozitive și porturi deschise"))).append("</h2>")
        sb.append("<table><tr><th>IP</th><th>").append(esc(t("Porturi deschise"))).append("</th><th>")
            .append(esc(t("Constatări"))).append("</th></tr>")
        for (h in hosts.sortedWith { a, b -> compareValues(ipKey(a.optString("ip")), ipKey(b.optString("ip"))) }) {
            // Each port is turned into text as stored. A missing "open_ports" array gives an empty
            // cell.
            val ports = h.optJSONArray("open_ports")?.let { arr: JSONArray ->
                (0 until arr.length()).joinToString(", ") { arr.get(it).toString() }
            } ?: ""
            sb.append("<tr><td>").append(esc(h.optString("ip"))).append("</td><td>")
                .append(esc(ports)).append("</td><td>")
                .append(h.optJSONArray("findings")?.length() ?: 0).append("</td></tr>")
        }
        sb.append("</table>")

        sb.append("<p class=\"m\">").append(esc(t("Scanare non-distructivă — nimic nu a fost modificat pe dispozitive.")))
            .append("</p></main></body></html>")
        // Writes UTF-8 to match the meta charset. Any exception in the block, including a failed
        // write, turns into a null result.
        f.apply { writeText(sb.toString(), Charsets.UTF_8) }
    }.getOrNull()

    /** Raportul de cont (markdown → HTML simplu). */
    fun writeAccount(id: String, title: String, md: String): File? = runCatching {
        // Escapes first and then adds tags, so the tags come out as markup while the user's text
        // stays escaped. Italics need a start or space before the underscore and a space, end or
        // punctuation after, so "use _now_." becomes "use <i>now</i>." but snake_case stays as it
        // is.
        fun markup(x: String): String {
            var h = esc(x)
            h = h.replace(Regex("\\*\\*(.+?)\\*\\*"), "<b>$1</b>")
                .replace(Regex("`(.+?)`"), "<code>$1</code>")
                .replace(Regex("(^|\\s)_(\\S[^_]*\\S)_(?=\\s|$|[.,;:])"), "$1<i>$2</i>")
            return h
        }
        val out = StringBuilder()
        // At most one block is open at a time; closeAll ends whichever is open before a heading,
        // paragraph or blank line.
        var inList = false; var inTable = false
        fun closeAll() { if (inList) { out.append("</ul>"); inList = false }; if (inTable) { out.append("</table>"); inTable = false } }
        for (raw in md.lines()) {
            val l = raw.trimEnd()
            if (l.isBlank()) { closeAll(); continue }
            if (Regex("^#{1,6} ").containsMatchIn(l)) {
                // Levels deeper than 3 are capped, so "#### Note" (k = 4) becomes an h3.
                closeAll(); val k = l.takeWhile { it == '#' }.length; val lvl = k.coerceIn(1, 3)
                out.append("<h$lvl>").append(markup(l.drop(k).trim())).append("</h$lvl>"); continue
            }
            // Table separator rows such as "|---|:-:|" are dropped, so they never become data
            // rows. A bare "---" line is dropped too.
            if (Regex("^\\s*\\|?\\s*:?-{3,}").containsMatchIn(l)) continue
            if (l.trimStart().startsWith("|")) {
                if (inList) { out.append("</ul>"); inList = false }
                val cells = l.trim().trim('|').split('|').map { it.trim() }
                // The first pipe row after a table opens becomes the header. A blank line closes
                // the table, so the next pipe row starts a new header.
                if (!inTable) { out.append("<table><tr>").append(cells.joinToString("") { "<th>${markup(it)}</th>" }).append("</tr>"); inTable = true }
                else out.append("<tr>").append(cells.joinToString("") { "<td>${markup(it)}</td>" }).append("</tr>")
                continue
            }
            // Leading indentation is trimmed, so nested items end up in one flat list. drop(2)
            // removes the marker and its space.
            if (Regex("^\\s*[-*] ").containsMatchIn(l)) {
                if (inTable) { out.append("</table>"); inTable = false }
                if (!inList) { out.append("<ul>"); inList = true }
                out.append("<li>").append(markup(l.trimStart().drop(2))).append("</li>"); continue
            }
            // Each remaining line becomes its own paragraph; consecutive lines are not merged.
            closeAll(); out.append("<p>").append(markup(l)).append("</p>")
        }
        // Closes any list or table still open when the input ends.
        closeAll()
        // The id keeps only letters, digits, underscore and hyphen, so the name cannot hold path
        // separators. The same id overwrites its earlier report.
        val f = File(dir(), "Cont-" + id.replace(Regex("[^A-Za-z0-9_-]"), "") + ".html")
        f.writeText(
            "<!doctype html><html lang=\"" + LANG + "\"><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>" +
            "<style>body{font-family:Segoe UI,Arial,sans-serif;margin:0;background:#f4f6fa;color:#0b1b33}" +
            "main{max-width:960px;margin:0 auto;padding:24px 16px}h1{font-size:24px}h2{font-size:18px;margin-top:26px}h3{font-size:16px}" +
            "table{border-collapse:collapse;width:100%;background:#fff;font-size:13px}td,th{border:1px solid #d8deea;padding:6px 8px;text-align:left}" +
            "th{background:#eef2f8}li{margin:4px 0}code{background:#eef2f8;padding:1px 4px;border-radius:4px}</style></head><body><main>" +
            out.toString() + "</main></body></html>",
            Charsets.UTF_8,
        )
        // On any failure above, getOrNull returns null instead of this file.
        f
    }.getOrNull()

    /**
     * Outside macOS, if Desktop browsing throws, the path is handed to cmd's start. The empty
     * argument fills start's window-title slot. Errors from that fallback are ignored.
     */
    fun open(f: File) {
        if (MacOs.isMac()) MacOs.open(f.absolutePath)
        else runCatching { Desktop.getDesktop().browse(f.toURI()) }.onFailure {
            runCatching { ProcessBuilder("cmd", "/c", "start", "", f.absolutePath).start() }
        }
    }

    /**
     * Outside macOS the folder is opened with explorer.exe, and launch errors are ignored.
     */
    fun openDir() {
        val d = dir()
        if (MacOs.isMac()) MacOs.open(d.absolutePath)
        else runCatching { ProcessBuilder("explorer.exe", d.absolutePath).start() }
    }
}
