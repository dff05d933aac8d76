/*
 * Adapts SharedPreferences to SessionPreferences. Reads return the stored value or the given
 * default, with null as the default for strings. Every write commits synchronously and returns
 * whether the commit succeeded.
 */
package com.obrotix.thrallvision.app

import android.content.SharedPreferences

internal class AndroidSessionPreferences(
    private val preferences: SharedPreferences
) : SessionPreferences {
    override fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }

    override fun putString(key: String, value: String): Boolean {
        return preferences.edit()
            .putString(key, value)
            .commit()
    }

    override fun putLong(key: String, value: Long): Boolean {
        return preferences.edit()
            .putLong(key, value)
            .commit()
    }

    override fun putBoolean(key: String, value: Boolean): Boolean {
        return preferences.edit()
            .putBoolean(key, value)
            .commit()
    }

    /**
     * All keys go through one editor, so they are removed in a single commit; with no keys, an
     * empty edit is committed.
     */
    override fun remove(vararg keys: String): Boolean {
        val editor = preferences.edit()
        keys.forEach(editor::remove)
        return editor.commit()
    }
}
