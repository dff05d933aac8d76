/*
 * Saves the edited text under the "watcher_display_name" preference after every change, storing an
 * empty string when the Editable is null. apply() writes asynchronously.
 */
package com.obrotix.thrallvision.app

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher

class WatcherNameWatcher(
    private val sharedPrefs: SharedPreferences
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        sharedPrefs.edit().putString("watcher_display_name", s?.toString() ?: "").apply()
    }
}
