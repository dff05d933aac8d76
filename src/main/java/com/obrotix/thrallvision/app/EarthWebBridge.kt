/*
 * Receives calls from JavaScript in a web view and moves each one onto the UI thread with
 * runOnUiThread, because JavaScript interface calls arrive on a background thread. Pin clicks
 * arrive as JSON. Their fields are read with opt* defaults and forwarded to
 * activity.handleParticipantAction. A multi-pin click with two or more entries shows a chooser
 * dialog, and the chosen entry follows the same route. The globe-ready event refreshes the map
 * pins, and the zoom-to-local event switches to the flat local map with a toast.
 */
package com.obrotix.thrallvision.app

import android.app.AlertDialog
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

class EarthWebBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun onPinClick(jsonStr: String) {
        activity.runOnUiThread {
            // Malformed JSON throws inside the try and is only logged, so a bad payload from the
            // page leads to no action.
            try {
                val json = JSONObject(jsonStr)
                // Missing fields fall back to defaults: partyId 0, role "Seeer" and an empty
                // sessionId. The name default embeds the id, so a payload with only partyId 42 is
                // named "Party 42".
                val partyId = json.optLong("partyId", 0L)
                val pseudoName = json.optString("pseudoName", "Party $partyId")
                val isThrallCasting = json.optBoolean("isThrallCasting", false)
                val isPublicStream = json.optBoolean("isPublicStream", false)
                val isOnline = json.optBoolean("isOnline", false)
                val role = json.optString("role", "Seeer")
                val sessionId = json.optString("sessionId", "")
                activity.handleParticipantAction(partyId, pseudoName, isThrallCasting, isPublicStream, isOnline, role, sessionId)
            } catch (e: Exception) {
                Log.e("3D_GLOBE", "Error handling pin click: ${e.message}")
            }
        }
    }

    @JavascriptInterface
    fun onMultiPinClick(jsonStr: String) {
        activity.runOnUiThread {
            try {
                val jsonArray = JSONArray(jsonStr)
                // An empty array produces no dialog and no action.
                if (jsonArray.length() == 0) return@runOnUiThread
                if (jsonArray.length() == 1) {
                    // The single object is re-serialized and sent through onPinClick. That call is
                    // already on the UI thread, so its runOnUiThread block runs immediately.
                    onPinClick(jsonArray.getJSONObject(0).toString())
                    return@runOnUiThread
                }
                val options = mutableListOf<String>()
                // dataList is filled in the same order as options, so the dialog's "which" index
                // maps straight back to the source object.
                val dataList = mutableListOf<JSONObject>()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    dataList.add(obj)
                    val p = obj.optString("pseudoName", "Party ${obj.optLong("partyId")}")
                    val isLive = obj.optBoolean("isThrallCasting", false)
                    val isOnline = obj.optBoolean("isOnline", false)
                    // Live takes precedence over online, so an entry with both flags true is
                    // labeled LIVE STREAM.
                    val status = when {
                        isLive -> "🟢 [LIVE STREAM] "
                        isOnline -> "🟡 [ONLINE] "
                        else -> "🔵 [OFFLINE] "
                    }
                    options.add("$status$p")
                }
                AlertDialog.Builder(activity)
                    .setTitle("📍 Multiple Participants (${jsonArray.length()})")
                    .setItems(options.toTypedArray()) { _, which ->
                        if (which in dataList.indices) {
                            val obj = dataList[which]
                            val partyId = obj.optLong("partyId", 0L)
                            // Here the name default is plain "Party" without the id, unlike the
                            // label shown in the list and the default in onPinClick.
                            val pseudoName = obj.optString("pseudoName", "Party")
                            val isThrallCasting = obj.optBoolean("isThrallCasting", false)
                            val isPublicStream = obj.optBoolean("isPublicStream", false)
                            val isOnline = obj.optBoolean("isOnline", false)
                            val role = obj.optString("role", "Seeer")
                            val sessionId = obj.optString("sessionId", "")
                            activity.handleParticipantAction(partyId, pseudoName, isThrallCasting, isPublicStream, isOnline, role, sessionId)
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            } catch (e: Exception) {
                Log.e("3D_GLOBE", "Error handling multi-pin click: ${e.message}")
            }
        }
    }

    @JavascriptInterface
    fun onGlobeReady() {
        activity.runOnUiThread {
            activity.refreshSeeErMapPinsOnGoogleMap()
        }
    }

    @JavascriptInterface
    fun onZoomTransitionToLocal(lat: Double, lng: Double) {
        activity.runOnUiThread {
            activity.showFlatLocalMap(lat, lng, 13.5f)
            Toast.makeText(activity, "📍 Transitioned to High-Res Satellite View", Toast.LENGTH_SHORT).show()
        }
    }
}
