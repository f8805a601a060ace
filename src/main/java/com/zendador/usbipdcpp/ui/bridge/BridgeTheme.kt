/*
 * Sets up a Material 3 light theme for Compose content, pairing a fixed color scheme with one
 * variable font used as the default text style. BridgeTheme maps values from BC onto scheme roles,
 * then wraps content in MaterialTheme and a provided text style, so descendant text uses SBFont
 * unless it names another family.
 */
package com.zendador.usbipdcpp.ui.bridge

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import com.zendador.usbipdcpp.R

// One variable font file, instantiated at each weight via its variation axis.
val SBFont = FontFamily(
    listOf(400 to FontWeight.Normal, 500 to FontWeight.Medium, 600 to FontWeight.SemiBold, 700 to FontWeight.Bold, 800 to FontWeight.ExtraBold)
        .map { (w, fw) ->
            Font(R.font.plus_jakarta_sans, weight = fw,
                variationSettings = FontVariation.Settings(FontVariation.weight(w)))
        }
)

@Composable
fun BridgeTheme(content: @Composable () -> Unit) {
    // Roles not listed here keep lightColorScheme's defaults.
    val scheme = lightColorScheme(
        primary = BC.orange, onPrimary = Color.White, secondary = BC.violet,
        background = BC.bg, onBackground = BC.text, surface = BC.card,
        onSurface = BC.text, surfaceVariant = BC.cardHi, onSurfaceVariant = BC.dim,
        error = BC.red, outline = BC.line,
    )
    MaterialTheme(colorScheme = scheme) {
        // The style is merged with the current text style, so only the font family changes and
        // size and weight still come from each text's own style.
        ProvideTextStyle(TextStyle(fontFamily = SBFont), content = content)
    }
}
