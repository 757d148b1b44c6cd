/*
 * Four Dp insets, one per edge, each defaulting to zero.
 */
package ai.cyber3.preview

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class GlobeInset(
    val start: Dp = 0.dp,
    val top: Dp = 0.dp,
    val end: Dp = 0.dp,
    val bottom: Dp = 0.dp,
)
