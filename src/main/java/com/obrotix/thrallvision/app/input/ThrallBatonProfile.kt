/*
 * One key-to-event mapping read from stored JSON; scanCode and description are optional.
 */
package com.obrotix.thrallvision.app.input

data class ThrallBatonProfile(
    val keyCode: Int,
    val scanCode: Int?,
    val semanticEvent: String,
    val description: String?
)
