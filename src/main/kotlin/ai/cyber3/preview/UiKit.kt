/*
 * Shared Compose building blocks made only from foundation text, layout and input primitives, so
 * every screen gets its padding, shapes and colors from one place. Each helper wraps a single
 * layout: cards and fields draw a background and border before padding, buttons gray out and stop
 * clicking when disabled, and the page scrolls all its content as one column. C3Toggle is built on
 * C3Button, and every helper draws its text through C3Text.
 */
package ai.cyber3.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Piesele comune ale ecranelor (doar foundation + ui): text, card, buton, câmp.

@Composable
internal fun C3Text(text: String, size: Int = 14, color: Color = C3.White, bold: Boolean = false, modifier: Modifier = Modifier) =
    BasicText(text, modifier, style = TextStyle(color = color, fontSize = size.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal))

/**
 * Background and border come before padding, so the 16 dp padding sits inside the border.
 */
@Composable
internal fun C3Card(modifier: Modifier = Modifier, color: Color = C3.Card, content: @Composable ColumnScope.() -> Unit) =
    Column(modifier.fillMaxWidth().background(color, C3.Shape).border(1.dp, C3.CardLine, C3.Shape).padding(16.dp), content = content)

/** Buton plin; dezactivat → estompat și fără clic. */
@Composable
internal fun C3Button(text: String, enabled: Boolean = true, color: Color = C3.Blue, modifier: Modifier = Modifier, onClick: () -> Unit) =
    Box(modifier.background(if (enabled) color else C3.CardSoft, C3.Shape).clickable(enabled) { onClick() }.padding(horizontal = 18.dp, vertical = 10.dp)) {
        // Disabled buttons switch both the background and the text color, and the clickable
        // ignores clicks.
        C3Text(text, 14, if (enabled) C3.White else C3.Muted, bold = true)
    }

/** Câmp de text cu indiciu (hint) cât e gol. */
@Composable
internal fun C3Field(value: String, onChange: (String) -> Unit, hint: String, password: Boolean = false, modifier: Modifier = Modifier) =
    Box(modifier.fillMaxWidth().background(C3.CardSoft, C3.Shape).border(1.dp, C3.CardLine, C3.Shape).padding(12.dp)) {
        // The hint sits under the text field in the same Box and is composed only while value is
        // empty, so it vanishes with the first character.
        if (value.isEmpty()) C3Text(hint, 14, C3.Muted)
        // With password on, only the display is masked; onChange still receives the plain text.
        BasicTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = true, cursorBrush = SolidColor(C3.Blue),
            textStyle = TextStyle(color = C3.White, fontSize = 14.sp),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None)
    }

/** Pagina unui ecran: titlu, subtitlu opțional și conținutul, derulabil (ecranul își face singur derularea). */
@Composable
internal fun C3Page(title: String, sub: String? = null, content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Title, optional subtitle and each content child are spaced 14 dp apart inside one
        // scrolling column.
        C3Text(title, 24, bold = true)
        if (sub != null) C3Text(sub, 14, C3.Muted)
        content()
    }

/** Comutator: etichetă + „ACTIV"/„INACTIV"; clic → [set] cu valoarea opusă. */
@Composable
internal fun C3Toggle(label: String, on: Boolean, set: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        C3Text(label, 14, modifier = Modifier.weight(1f))
        // The button reports the opposite of on; the label only changes once the caller updates
        // on.
        C3Button(t(if (on) "ACTIV" else "INACTIV"), color = if (on) C3.Blue else C3.CardSoft) { set(!on) }
    }
