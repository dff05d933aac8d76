/*
 * Registers a session with a blocking OkHttp execute() call and hands the callback a session ID.
 * On success the callback gets the server's sessionId, and the share, live, replay and map links
 * are cached on the activity. On any HTTP failure, missing body or exception, it gets a random
 * UUID instead and the caches are left unchanged.
 */
package com.obrotix.thrallvision.app

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.UUID

internal fun registerSessionOnBackend(
    client: OkHttpClient,
    request: Request,
    callback: (String) -> Unit,
    activity: MainActivity
) {
            try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body?.string()?.let { body ->
                            val json = JSONObject(body)
                            // Throws if sessionId is absent. Control then jumps to the catch
                            // before any cached field is touched.
                            val serverId = json.getString("sessionId")
                            // An absent key or a JSON null stores null. This clears any value
                            // cached from an earlier session.
                            activity.cachedShareToken = if (json.has("shareToken") && !json.isNull("shareToken")) json.getString("shareToken") else null
                            activity.cachedLiveUrl = if (json.has("liveUrl") && !json.isNull("liveUrl")) json.getString("liveUrl") else null
                            activity.cachedReplayUrl = if (json.has("replayUrl") && !json.isNull("replayUrl")) json.getString("replayUrl") else null
                            activity.cachedMapUrl = if (json.has("mapUrl") && !json.isNull("mapUrl")) json.getString("mapUrl") else null
                            callback(serverId)
                            return
                        }
                    }
                    // Reached for non-2xx replies and for a successful reply with no body. In the
                    // latter case the logged code is still a 2xx, such as 200.
                    val fallbackSessionId = UUID.randomUUID().toString()
                    activity.log("Backend session start returned HTTP ${response.code}; using fallback session ID: $fallbackSessionId")
                    callback(fallbackSessionId)
                }
            } catch (e: Exception) {
                val fallbackSessionId = UUID.randomUUID().toString()
                // Logs through android.util.Log rather than activity.log.
                Log.e("NATIVE-PROOF", "Error registering session (${e.message}); using fallback session ID: $fallbackSessionId")
                callback(fallbackSessionId)
            }
}
