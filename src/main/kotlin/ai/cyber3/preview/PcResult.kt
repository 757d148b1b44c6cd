/*
 * Bundles one PC scan outcome: score, found issues, file and malware counts, and summary text.
 */
package ai.cyber3.preview

data class PcResult(
    val score: Int,
    val issues: List<PcIssue>,
    val filesScanned: Int,
    val malwareFound: Int,
    val summary: String,
)
