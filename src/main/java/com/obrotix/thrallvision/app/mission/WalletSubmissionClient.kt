/*
 * Talks to the mission-fulfillment API for one bound mission task. get reads the terms and current
 * intent, save posts a preference choice, and submit uploads JPEG evidence under a saved intent.
 * Every request checks isCurrent before sending and after reading the response, and needs a
 * non-blank bearer token. The server's receipt is authoritative: after any upload, even a failed
 * one, submit re-reads the intent and returns it only once a receiptId is present.
 */
package com.obrotix.thrallvision.app.mission

import com.google.gson.Gson
import java.io.IOException
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Sequential one-request evidence upload with server receipt reconciliation. */
class WalletSubmissionClient(
    http: OkHttpClient,
    origin: String,
    private val binding: WalletBinding,
    private val token: () -> String?,
    private val isCurrent: () -> Boolean
) {
    /**
     * Trailing slashes are dropped so joined paths have a single separator.
     */
    private val root = origin.trimEnd('/')
    /**
     * A copy of the client with automatic retry and redirects turned off, so a failed upload
     * reaches submit's reconciliation instead of being resent.
     */
    private val transport = http.newBuilder()
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Built once at construction; UUID.fromString throws if binding.mission is not a UUID and
     * writes it back in canonical form.
     */
    private val path =
        "$root/api/v1/mission-fulfillment/${
            UUID.fromString(binding.mission)
        }/tasks/${binding.task}"
    private val gson = Gson()

    /**
     * Construction fails unless the party, assignment and task ids are all positive.
     */
    init { require(binding.party > 0 && binding.assignment > 0 && binding.task > 0) }

    private fun request(url: String): Request.Builder {
        // Nothing is sent once the session or mission is no longer current.
        check(isCurrent()) { "Session or Mission changed. Refresh before continuing." }
        val signedToken = token()?.takeIf { it.isNotBlank() }
            ?: error("Registered session required")
        return Request.Builder().url(url).header("Authorization", "Bearer $signedToken")
    }

    /**
     * Returns the raw body text; a non-2xx status becomes an IOException, which submit treats as
     * possibly delivered.
     */
    private fun execute(builder: Request.Builder): String =
        transport.newCall(builder.build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A response that arrives after a session or mission switch is dropped, even when it
            // succeeded.
            check(isCurrent()) { "Session or Mission changed; response discarded" }
            if (!response.isSuccessful)
                throw IOException(
                    "Preference/submission unavailable (HTTP ${response.code}). Check saved receipt before retrying."
                )
            body
        }

    /**
     * Returns the same receipt unchanged when every check passes, and throws on any mismatch or
     * malformed id.
     */
    fun checkReceipt(r: WalletReceipt): WalletReceipt {
        check(r.missionId.equals(binding.mission, ignoreCase = true) &&
            r.assignmentId == binding.assignment && r.taskId == binding.task)
        // Only the format is validated; the parsed value is discarded.
        UUID.fromString(r.intentId)
        check(r.version > 0 && r.preference in listOf("IMMEDIATE", "ACCUMULATE") &&
            r.selectedAtUtc.isNotBlank())
        // Receipts that claim earnings eligibility or a payout request are rejected.
        check(!r.earningsEligible && !r.payoutRequested) { "Nonfinancial receipt required" }
        // A committed receipt must carry its completion, commit time and evidence ids.
        if (r.receiptId != null) {
            UUID.fromString(r.receiptId)
            check(r.completionId != null && r.committedAtUtc != null && r.evidenceId != null)
        }
        return r
    }

    fun get(): WalletView {
        val view = gson.fromJson(
            execute(request("$path/payout-preference").get()),
            WalletView::class.java
        )
        // Terms must belong to this assignment and task, be in USD with non-negative minor
        // amounts, and carry a 64-hex-digit SHA-256.
        check(view.terms.assignmentId == binding.assignment && view.terms.taskId == binding.task &&
            view.terms.currency == "USD" && view.terms.baseMinor >= 0 &&
            view.terms.bonusMaximumMinor >= 0 && view.terms.sha256.matches(Regex("[A-Fa-f0-9]{64}")))
        view.intent?.let { checkReceipt(it) }
        return view
    }

    /**
     * Saves ACCUMULATE when the server has neither an intent nor legacy evidence; otherwise the
     * view is returned as is.
     */
    fun withUncheckedDefault(view: WalletView): WalletView =
        if (view.intent == null && !view.legacyEvidenceSubmitted)
            view.copy(intent = save("ACCUMULATE", view)) else view

    fun save(choice: String, view: WalletView): WalletReceipt {
        require(choice in listOf("IMMEDIATE", "ACCUMULATE"))
        // The preference cannot change once a receipt is committed or legacy evidence exists.
        check(!view.legacyEvidenceSubmitted && view.intent?.receiptId == null)
        // expectedVersion is the current intent's version, or 0 when there is none; for example,
        // an intent at version 3 sends 3. termsSha256 ties the choice to the terms that were
        // shown.
        val body = gson.toJson(mapOf(
            "preference" to choice,
            "expectedVersion" to (view.intent?.version ?: 0),
            "assignmentId" to binding.assignment,
            "termsSha256" to view.terms.sha256
        ))
        val receipt = checkReceipt(gson.fromJson(
            execute(request("$path/payout-preference").post(body.toRequestBody("application/json".toMediaType()))),
            WalletReceipt::class.java
        ))
        // The server must echo back the requested choice.
        check(receipt.preference == choice)
        return receipt
    }

    fun submit(
        bytes: ByteArray,
        source: String,
        selected: WalletReceipt,
        clientCaptureAt: String? = null
    ): WalletReceipt {
        // Re-reads server state rather than trusting the caller's view.
        val current = get()
        check(!current.legacyEvidenceSubmitted) {
            "Existing legacy evidence cannot be relabelled"
        }
        val intent = checkNotNull(current.intent) {
            "Select and confirm a payout preference first"
        }
        // If a receipt is already committed, it is returned without uploading again.
        intent.receiptId?.let { return intent }
        // The caller's selected intent must still match the server's id, version and preference.
        check(
            intent.intentId == selected.intentId &&
                intent.version == selected.version &&
                intent.preference == selected.preference
        ) {
            "Preference changed in another client. Refresh."
        }
        // clientCaptureAt is added as an encoded query parameter only when it is given.
        val url = "$path/evidence".toHttpUrl().newBuilder().apply {
            if (clientCaptureAt != null) addQueryParameter("clientCaptureAt", clientCaptureAt)
        }.build().toString()
        // The headers bind the upload to the exact intent id, version and preference.
        val upload = request(url)
            .header("X-TV-Submission-Intent", intent.intentId)
            .header("X-TV-Preference-Version", intent.version.toString())
            .header("X-TV-Payout-Preference", intent.preference)
            .header("X-Acquisition-Source", source)
            .post(bytes.toRequestBody("image/jpeg".toMediaType()))
        // An IOException may still mean the server stored the upload, so the receipt is re-read,
        // and the failure is rethrown only if no receiptId exists. Other exceptions propagate
        // directly.
        try { execute(upload) } catch (failure: IOException) {
            return get().intent?.takeIf { it.receiptId != null } ?: throw failure
        }
        // A successful response alone is not accepted; the receipt must appear in a fresh read.
        return get().intent?.takeIf { it.receiptId != null }
            ?: error("Submission receipt not confirmed. Reconnect and refresh.")
    }

}
