/*
 * Four possible verdicts, in declaration order, so ordinals run from 0 for NONE to 3 for DANGER.
 */
package ai.cyber3.preview

enum class Verdict { NONE, SAFE, SUSPECT, DANGER }
