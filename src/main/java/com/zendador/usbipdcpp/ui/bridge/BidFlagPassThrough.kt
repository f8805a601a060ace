/*
 * Returns its Boolean unchanged, for use where a suspend function is expected.
 */
package com.zendador.usbipdcpp.ui.bridge

suspend fun bidFlagPassThrough(v: Boolean) = v
