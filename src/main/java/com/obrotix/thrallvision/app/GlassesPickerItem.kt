/*
 * One picker entry: a name, a state string and a nullable stable id.
 */
package com.obrotix.thrallvision.app

data class GlassesPickerItem(val name: String, val state: String, val stableId: String?)
