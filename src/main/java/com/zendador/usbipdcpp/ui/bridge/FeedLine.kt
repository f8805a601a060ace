/*
 * Holds one line of feed text keyed by a numeric id.
 */
package com.zendador.usbipdcpp.ui.bridge

internal data class FeedLine(val id: Long, val text: String)
