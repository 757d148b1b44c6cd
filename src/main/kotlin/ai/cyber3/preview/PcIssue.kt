package ai.cyber3.preview

/**
 * fix and filePath default to null; fixLabel's default is computed anew for each instance.
 */
data class PcIssue(
    val title: String,
    val detail: String,
    val sev: Sev,
    val fix: String? = null,
    val fixLabel: String = t("Repară"),
    val filePath: String? = null,  // path fisier suspect, daca e cazul
)
