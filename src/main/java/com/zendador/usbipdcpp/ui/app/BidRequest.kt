/*
 * Value type for one tender bid request; verified stays null unless given, while supported
 * defaults to an empty list.
 */
package com.zendador.usbipdcpp.ui.app

data class BidRequest(
    val tenderId: String,
    val title: String,
    val supported: List<String> = emptyList(),
    val verified: List<String>? = null,
    val checkOnly: Boolean = false,
)
