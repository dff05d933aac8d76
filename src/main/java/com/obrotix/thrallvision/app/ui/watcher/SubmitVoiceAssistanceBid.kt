/*
 * Posts a voice assistance bid as JSON to the server on the IO dispatcher and reports the outcome
 * in a toast on the main thread. The HTTP status picks between the success and failure messages,
 * and any exception becomes a third toast carrying its message.
 */
package com.obrotix.thrallvision.app.ui.watcher

import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun WatcherMapFragment.submitVoiceAssistanceBid(
    serverUrl: String,
    accessToken: String?,
    sessionCode: String,
    seeerPartyId: Long?,
    centsPerMinute: Int,
) = withContext(Dispatchers.IO) {
    // A network error or a refused bid is shown as a failure, never as a submitted offer.
    try {
        val url = URL("$serverUrl/api/voice/bid/create")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $accessToken")
        conn.connectTimeout = 5000
        conn.doOutput = true

        // Only sessionCode is quoted and escaped; a null seeerPartyId is written as JSON null and
        // the cents as a bare number, so 25 gives "offeredCentsPerMinute": 25.
        val body = """
            {
                "sessionCode": ${JSONObject.quote(sessionCode)},
                "seeerPartyId": $seeerPartyId,
                "offeredCentsPerMinute": $centsPerMinute
            }
        """.trimIndent()
        // use closes the stream after writing, and the body is sent as UTF-8 bytes.
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

        // Reading responseCode completes the request and waits for the server's status before the
        // connection is closed.
        val code = conn.responseCode
        conn.disconnect()
        withContext(Dispatchers.Main) {
            // Only 200 and 201 count as sent; any other code is shown as a failure.
            if (code == 200 || code == 201) {
                Toast.makeText(
                    requireContext(),
                    "Voice Assistance offer (${centsPerMinute}¢/min) sent to See'er!",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    requireContext(),
                    "Offer Failed: HTTP $code",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } catch (e: Exception) {
        // Toasts need the main thread, so the exception is reported there as well.
        withContext(Dispatchers.Main) {
            Toast.makeText(
                requireContext(),
                "Network Exception Sending Offer: ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
