/*
 * Reads a video file completely into memory and uploads the bytes as video/mp4 with a bearer token
 * to the server's media upload endpoint. It uses the shared httpClient asynchronously, so the
 * upload finishes after this function returns. Failures and rejections are only logged, while a
 * success is logged with the returned URL and confirmed by a toast.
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
 * Uploads a video to the user's server folder via /api/v1/media/upload.
 * Errors are only logged.
 */
internal fun MainActivity.uploadVideoToUserServerFolder(file: File, serverUrl: String, token: String) {
    try {
        // The whole file is loaded before the request is built. A read failure or an invalid URL
        // throws here and is caught below, before anything is enqueued.
        val bytes = file.readBytes()
        val body = bytes.toRequestBody("video/mp4".toMediaType())
        val request = Request.Builder()
            .url("$serverUrl/api/v1/media/upload")
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "video/mp4")
            .post(body)
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                log("[USER-MEDIA] Video sync failed: ${e.message}")
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val respStr = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        // A missing "url" field or an unparseable body both leave url as "", and
                        // the upload still counts as synced.
                        val url = try { JSONObject(respStr).optString("url") } catch (_: Exception) { "" }
                        log("[USER-MEDIA] Video synced to server folder: $url")
                        // The callback thread cannot show a toast directly, so it goes through
                        // runOnUiThread.
                        runOnUiThread {
                            Toast.makeText(this@uploadVideoToUserServerFolder, "Video synced to server folder!", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // A non-success status logs the code and the body, and shows no toast.
                        log("[USER-MEDIA] Video server sync rejected (HTTP ${response.code}): $respStr")
                    }
                }
            }
        })
    } catch (e: Exception) {
        log("[USER-MEDIA] Video sync exception: ${e.message}")
    }
}
