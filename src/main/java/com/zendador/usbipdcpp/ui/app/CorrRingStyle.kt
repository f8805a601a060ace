/*
 * Opaque ARGB colours (alpha FF) for the switch styling, plus a modifier that sets a 70 dp height.
 */
package com.zendador.usbipdcpp.ui.app

import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Switch palette.
val OBSIDIAN = Color(0xFF111210)
val MILK = Color(0xFFFDFDF1)
val MIST = Color(0xFF9A9B92)
val TRACK = Color(0xFF242522)
val TRACK_LIT = Color(0xFF3A3B37)

fun Modifier.knobHeight() = this.height(70.dp)
