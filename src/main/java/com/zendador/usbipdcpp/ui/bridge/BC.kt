/*
 * Holds a fixed palette of opaque Compose colors as shared constants, so UI code can name a color
 * instead of repeating ARGB literals.
 */
package com.zendador.usbipdcpp.ui.bridge

import androidx.compose.ui.graphics.Color

object BC {
    val bg = Color(0xFFFDFDF1); val card = Color.White; val cardHi = Color(0xFFF5F4ED)
    val line = Color(0xFFE8E6DF); val orange = Color(0xFFF4521A); val violet = Color(0xFF5B3CC4)
    val amber = Color(0xFFC97B12); val red = Color(0xFFCC3B3B); val ok = Color(0xFF2D7A47)
    val text = Color(0xFF111210); val ink = Color(0xFF3A3935); val dim = Color(0xFF8C8A83)
}
