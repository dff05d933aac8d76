package com.obrotix.thrallvision.app

/**
 * Plain key-value storage behind [SessionStateRepository]. Each write returns whether it was stored.
 */
interface SessionPreferences {
    fun getString(key: String): String?
    fun getLong(key: String, defaultValue: Long): Long
    fun putString(key: String, value: String): Boolean
    fun putLong(key: String, value: Long): Boolean
    fun putBoolean(key: String, value: Boolean): Boolean
    fun remove(vararg keys: String): Boolean
}

/**
 * A mission catalogue request that came back with a non-2xx HTTP [status].
 */
class MissionCatalogueException(val status: Int) : Exception("Mission catalogue request failed with HTTP $status")
