package com.zendador.usbipdcpp.ui.bridge

import androidx.compose.ui.graphics.Color

/**
 * Shared palette. Every value is opaque ARGB, with alpha byte FF.
 */
object BC {
    val Bg = Color(0xFFFDFDF1); val Card = Color.White; val CardHi = Color(0xFFF5F4ED)
    val Line = Color(0xFFE8E6DF); val Teal = Color(0xFFF4521A); val Violet = Color(0xFF5B3CC4)
    val Amber = Color(0xFFC97B12); val Red = Color(0xFFCC3B3B); val Ok = Color(0xFF2D7A47)
    val Text = Color(0xFF111210); val Ink = Color(0xFF3A3935); val Dim = Color(0xFF8C8A83)
}
