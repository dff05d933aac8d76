/*
 * OkHttp callback for a photo evidence submission. Each path (network failure, non-success reply,
 * success) posts exactly one onError or onSuccess call to the UI thread.
 */
package com.obrotix.thrallvision.app

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class MissionPhotoEvidenceCallback(
    private val activity: MainActivity,
    private val onError: (String) -> Unit,
    private val onSuccess: (evidenceId: String) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread { onError("Submission error: ${e.message}") }
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early return.
        response.use {
            val resBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Uses the JSON message field, or "HTTP 500" when the body is not JSON.
                val errorMessage = try {
                    JSONObject(resBody).optString("message", "HTTP ${response.code}")
                } catch (_: Exception) {
                    "HTTP ${response.code}"
                }
                activity.runOnUiThread { onError(errorMessage) }
                return
            }

            // A missing evidence object or id, or a body that is not JSON, still reports success
            // with an empty id.
            val evidenceId = try {
                JSONObject(resBody).optJSONObject("evidence")?.optString("evidenceId").orEmpty()
            } catch (_: Exception) {
                ""
            }
            activity.runOnUiThread { onSuccess(evidenceId) }
        }
    }
}
