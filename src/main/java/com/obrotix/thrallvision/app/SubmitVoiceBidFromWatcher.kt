/*
 * Sends a watcher's per-minute voice assistance offer as JSON to the server's bid endpoint and
 * reports the result with a toast on the main thread.
 */
package com.obrotix.thrallvision.app

import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Any exception while building, sending or reading the status is shown as a failure. A
 * non-success HTTP status reaches showBidSubmittedToast with its code, which shows it as a failure.
 */
internal suspend fun MainActivity.submitVoiceAssistanceBidFromWatcher(
    serverUrl: String,
    sessionCode: String,
    watcherPartyId: Long,
    watcherName: String,
    centsPerMinute: Int
) {
    try {
        val apiUrl = "$serverUrl/api/voice/bid/create"
        // JSONObject.quote adds the surrounding quotes and escapes the strings, so a name such as
        // He said "hi" becomes "He said \"hi\"". The numeric values are inserted as they are.
        val json = """
                    {
                        "sessionCode": ${JSONObject.quote(sessionCode)},
                        "seeerPartyId": 0,
                        "watcherPartyId": $watcherPartyId,
                        "watcherName": ${JSONObject.quote(watcherName)},
                        "offeredCentsPerMinute": $centsPerMinute
                    }
                """.trimIndent()

        val conn = URL(apiUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        // This timeout covers only establishing the connection, 4000 ms.
        conn.connectTimeout = 4000
        conn.doOutput = true
        conn.outputStream.use { it.write(json.toByteArray()) }

        // Reading responseCode completes the request and waits for the status line. The response
        // body is never read.
        val code = conn.responseCode
        conn.disconnect()
        // The toast must be created on the main thread, so the code switches there before showing
        // either result.
        withContext(Dispatchers.Main) {
            showBidSubmittedToast(code, centsPerMinute)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@submitVoiceAssistanceBidFromWatcher, "Network Exception Sending Offer: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
