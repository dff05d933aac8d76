/*
 * Reads a photo file fully into memory and POSTs the raw JPEG bytes, with a bearer token, to the
 * server's media upload endpoint through the shared httpClient. The call is enqueued, so this
 * function returns before the upload finishes. Every outcome is logged, and a success also shows a
 * toast.
 */
package com.obrotix.thrallvision.app

import android.widget.Toast
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Uploads a photo to the user's server folder via /api/v1/media/upload.
 * Errors are only logged.
 */
internal fun MainActivity.uploadPhotoToUserServerFolder(file: File, serverUrl: String, token: String) {
    try {
        // An unreadable file, or a server URL that Request.Builder rejects, throws here and is
        // caught at the bottom. Errors after enqueue arrive in the callback instead.
        val bytes = file.readBytes()
        val body = bytes.toRequestBody("image/jpeg".toMediaType())
        val request = Request.Builder()
            .url("$serverUrl/api/v1/media/upload")
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "image/jpeg")
            .post(body)
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                log("[USER-MEDIA] Background photo sync failed: ${e.message}")
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val respStr = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        // optString returns "" when the "url" key is missing. A non-JSON body
                        // throws and also yields "", so a success is still logged without a URL.
                        val url = try { JSONObject(respStr).optString("url") } catch (_: Exception) { "" }
                        log("[USER-MEDIA] Photo synced to server folder: $url")
                        // OkHttp callbacks run off the main thread, so the toast is posted to the
                        // UI thread.
                        runOnUiThread {
                            Toast.makeText(this@uploadPhotoToUserServerFolder, "Photo synced to server folder!", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // The rejection log includes the status code and the full response text.
                        log("[USER-MEDIA] Server sync rejected (HTTP ${response.code}): $respStr")
                    }
                }
            }
        })
    } catch (e: Exception) {
        log("[USER-MEDIA] Sync exception: ${e.message}")
    }
}
