/*
 * Severity scale for each PcIssue, declared highest first, so ordinal order puts HIGH before LOW.
 */
package ai.cyber3.preview

enum class Sev { HIGH, MEDIUM, LOW }
