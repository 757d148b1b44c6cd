/*
 * Holds the preview UI's colours and corner shape; every colour except White picks one of two
 * palettes through IS_VZ, read once when the object first initialises.
 */
package ai.cyber3.preview

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Tema. Paleta depinde de identitatea aplicației (IS_VZ).
 */
internal object C3 {
    val BgTop = if (IS_VZ) Color(0xFF0F1416) else Color(0xFF0B2E63)
    val BgBottom = if (IS_VZ) Color(0xFF0A0E0F) else Color(0xFF061A3A)
    val Card = if (IS_VZ) Color(0xFF1F2A2D) else Color(0xFF1A4488)
    val CardSoft = if (IS_VZ) Color(0xFF182124) else Color(0xFF15376C)
    val CardLine = if (IS_VZ) Color(0xFF2A323C) else Color(0xFF2A5BA8)
    /**
     * Under IS_VZ, Blue and BlueDark hold green values, so the name does not match the hue there.
     */
    val Blue = if (IS_VZ) Color(0xFF00CC7D) else Color(0xFF33A1FF)
    val BlueDark = if (IS_VZ) Color(0xFF00995C) else Color(0xFF1184E6)
    val Red = if (IS_VZ) Color(0xFFF40000) else Color(0xFFFF0000)
    val White = Color(0xFFFFFFFF)
    val Muted = if (IS_VZ) Color(0xFF7A8A8E) else Color(0xFF9FB3D1)
    /**
     * Each verdict has its own colour in both palettes: safe green, warning gold, danger red.
     */
    val Safe = if (IS_VZ) Color(0xFF00FF9C) else Color(0xFF00E676)
    val Warn = if (IS_VZ) Color(0xFFD4AF37) else Color(0xFFFFC233)
    /**
     * Danger equals Red only in the non-IS_VZ palette.
     */
    val Danger = if (IS_VZ) Color(0xFFE5484D) else Color(0xFFFF0000)
    val Gold = if (IS_VZ) Color(0xFFE9B949) else Color(0xFFFFC233)
    /**
     * Green repeats Safe's value in both palettes, just as Gold matches Warn outside IS_VZ.
     */
    val Green = if (IS_VZ) Color(0xFF00FF9C) else Color(0xFF00E676)
    /**
     * Shape stays the same in both palettes.
     */
    val Shape = RoundedCornerShape(18.dp)
}
