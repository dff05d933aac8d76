/*
 * Reports the outcome of an asynchronous OkHttp request that set Live Vantage availability to
 * `status`. A failure or non-success reply re-enables the button, stops the request listener if
 * `status` was "available", and shows an error toast. A successful reply reads the
 * server-confirmed status, updates the card, and stops the listener when that status is "offline".
 * OkHttp calls these methods on its own threads, so every UI change is posted with runOnUiThread.
 */
package com.obrotix.thrallvision.app

import android.widget.Toast
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class LiveVantageAvailabilityCallback(
    private val activity: MainActivity,
    private val status: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            if (status == "available") activity.stopLiveVantageRequestListener()
            activity.liveVantageAvailabilityButton?.isEnabled = true
            Toast.makeText(
                activity,
                "Live Vantage availability could not be updated.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            // The body is read here, on the callback thread, because `use` closes the response
            // when this block returns, and the posted UI lambda may run after that.
            val body = response.body?.string().orEmpty()
            activity.runOnUiThread {
                activity.liveVantageAvailabilityButton?.isEnabled = true
                if (!response.isSuccessful) {
                    if (status == "available") activity.stopLiveVantageRequestListener()
                    Toast.makeText(
                        activity,
                        "Live Vantage availability was rejected.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@runOnUiThread
                }
                // A body of {"status":"offline"} gives "offline". An empty body, bad JSON or a
                // missing key throws, so the requested `status` is used instead.
                val confirmed = runCatching { JSONObject(body).getString("status") }
                    .getOrDefault(status)
                activity.updateLiveVantageCard(confirmed)
                if (confirmed == "offline") activity.stopLiveVantageRequestListener()
                // Any confirmed value other than "offline" gets the five-minute message.
                Toast.makeText(
                    activity,
                    if (confirmed == "offline") {
                        "Live Vantage visitor requests are off."
                    } else {
                        "Live Vantage will accept visitor requests for five minutes."
                    },
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
