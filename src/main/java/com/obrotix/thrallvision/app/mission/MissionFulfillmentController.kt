/*
 * Builds and drives the fulfilment panel for one bound mission: a vertical LinearLayout of labels,
 * buttons, a consent box and the payout preference, all created in property initializers against
 * the activity. MissionContextCoordinator holds the mission context, consent and captured file,
 * while this class keeps the live-capture state, the source choice and any provisional evidence
 * id; refreshMissionViews, updateCaptureControlLabels and updateSubmissionButtonState recompute
 * the views from those after every change. A phone capture comes back through the activity and is
 * recorded on the coordinator. A live capture goes start, then stop and finalize against the
 * server's live-capture endpoints, with reconcile polling a pending finalization and commit
 * submitting the downloaded provisional evidence. The submit button commits when a provisional id
 * is set and otherwise uploads the captured file.
 */
package com.obrotix.thrallvision.app.mission

import android.graphics.Color
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.obrotix.thrallvision.app.MainActivity
import java.io.File
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The fulfilment panel of the active accepted mission on the Mission Run screen: its requirements
 * and duration rules, the capture source, a phone photo or video or a live capture (start, stop and
 * finalize, commit, reconcile), consent, the payout preference for photo missions and the
 * submission of the captured evidence through the coordinator's guard.
 */
class MissionFulfillmentController(val activity: MainActivity) {

    /**
     * Only transitionTo assigns the state. STARTING, VERIFYING_FRAMES and STOPPING disable the
     * capture button. RECORDING also disables the source button, and all four disable submit. The
     * reconcile button shows only in FINALIZATION_PENDING or ERROR while a session id is held.
     */
    enum class LiveCaptureState { IDLE, STARTING, VERIFYING_FRAMES, RECORDING, STOPPING, FINALIZATION_PENDING, FINALIZED, ERROR }

    /**
     * Its currentGeneration is read before and after bindMission to tell a new mission from a
     * rebind of the same one, and every diagnostics log carries it.
     */
    val coordinator = MissionContextCoordinator()
    /**
     * When set, submit commits this live evidence instead of uploading a file, the consent text is
     * worded for LIVE_STREAM_CAPTURE, and the payout-preference readiness check is skipped.
     */
    var activeProvisionalEvidenceId: String? = null
    /**
     * Set in this class to PHONE_CAMERA, PHONE_FRONT or LIVE_STREAM_CAPTURE. presentationSource
     * folds PHONE_FRONT into PHONE_CAMERA for the button texts.
     */
    var selectedSourceKind: String = "PHONE_CAMERA"
    var selectedSourceDisplayName: String = "Phone Camera"
    /**
     * Kept true while a photo with a payout preference is being uploaded, and it holds the submit
     * button disabled.
     */
    var preferenceSubmitting = false
    var liveCaptureState = LiveCaptureState.IDLE
        private set
    /** The live capture's session on the server, from start until its evidence is committed. */
    var liveCaptureSessionId: String? = null
    /**
     * SystemClock.elapsedRealtime at the moment recording begins. Stopping turns it into seconds,
     * e.g. started at 10 000 ms and stopped at 42 500 ms gives 32.5 s.
     */
    var recordingStartedAtMs = 0L

    private fun label(size: Float = 14f, color: String = "#FFFFFF") = TextView(activity).apply {
        textSize = size
        setTextColor(Color.parseColor(color))
        setPadding(0, 6, 0, 6)
    }

    private fun action(onClick: () -> Unit) = Button(activity).apply { setOnClickListener { onClick() } }

    val titleView = label(17f, "#00E5FF")
    val requirementsView = label(13f, "#CBD5E1")
    val sourceSummaryView = label(13f)
    /**
     * Assigned inside the apply block of view below, so it is set during construction before init
     * or any method can read it.
     */
    lateinit var viewfinderSurfaceContainer: ViewGroup
    /**
     * Typed as View but built as a TextView; displayCapturedEvidence casts it back to set its
     * text.
     */
    val viewfinderPlaceholderView: View = label(12f, "#94A3B8").apply { text = "Viewfinder idle" }
    val liveStatusView = label(13f, "#F6C84C")
    val captureButton = action { onPrimaryCapture() }
    val sourceButton = action { onSecondaryCapture() }
    /**
     * The refresh runs as a coroutine in the activity's lifecycle scope; transitionTo decides when
     * the button is visible.
     */
    val reconcileButton = action { activity.lifecycleScope.launch { reconcileLiveCapture() } }.apply {
        text = "RECONCILE / REFRESH STATUS"
        visibility = View.GONE
    }
    val previewMetadataView = label(12f, "#CBD5E1").apply { text = "No evidence captured yet." }
    /**
     * Every change reaches the coordinator, including the programmatic ones from
     * refreshMissionViews and guardedSubmission when they change the value, so both sides stay in
     * step.
     */
    val consentCheck = CheckBox(activity).apply {
        setTextColor(Color.WHITE)
        setOnCheckedChangeListener { _, checked -> coordinator.setConsentGiven(checked) }
    }
    /**
     * A provisional id means a live capture awaits commit; otherwise the captured file is
     * uploaded.
     */
    val submitButton = action {
        activity.lifecycleScope.launch { if (activeProvisionalEvidenceId != null) commitLiveEvidence() else submitActiveEvidence() }
    }.apply { text = "Submit Evidence" }
    val submissionStatusView = label(13f, "#A5F3FC").apply { visibility = View.GONE }
    val diagnosticsView = label(11f, "#94A3B8").apply { visibility = View.GONE }
    /**
     * Each change of the preference re-evaluates whether submit may be enabled.
     */
    val payoutPreference = EvidencePayoutPreference(activity) { updateSubmissionButtonState() }

    /**
     * The panel stays hidden until refreshMissionViews finds a bound mission. The children appear
     * in the order of the list, including an inline diagnostics button.
     */
    val view = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        viewfinderSurfaceContainer = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            minimumHeight = 160
            addView(viewfinderPlaceholderView)
        }
        listOf(titleView, requirementsView, sourceSummaryView, viewfinderSurfaceContainer, liveStatusView, captureButton,
            sourceButton, reconcileButton, previewMetadataView, consentCheck, payoutPreference, submitButton,
            submissionStatusView, action { showDiagnostics() }.apply { text = "Mission diagnostics" }, diagnosticsView)
            .forEach { addView(it) }
    }

    /**
     * The device the user picked sets the starting source: null or "Rear Camera" keep the
     * phone-camera defaults, "Front Camera" picks the front camera, and any other name is taken as
     * the wearable.
     */
    init {
        when (activity.userSelectedDeviceName) {
            null, "Rear Camera" -> Unit
            "Front Camera" -> { selectedSourceKind = "PHONE_FRONT"; selectedSourceDisplayName = "Phone Front Camera" }
            else -> { selectedSourceKind = "LIVE_STREAM_CAPTURE"; selectedSourceDisplayName = "Live Wearable Capture" }
        }
    }

    // ── The mission ─────────────────────────────────────────────────────────

    fun bindMission(context: ActiveMissionContext) {
        // Read before binding, so a changed generation afterwards shows that another mission was
        // bound.
        val generation = coordinator.currentGeneration
        coordinator.bindMission(context)
        // Another mission starts from a clean panel.
        if (coordinator.currentGeneration != generation) {
            submitButton.text = "Submit Evidence"
            submissionStatusView.visibility = View.GONE
            previewMetadataView.text = "No evidence captured yet."
        }
        refreshMissionViews()
    }

    /** A mission from the server's list: a refresh of the bound one (stale generations dropped) or a new binding. */
    fun showMission(context: ActiveMissionContext, refresh: Pair<Long, String>?) {
        // A refresh applies only when its mission id matches both the incoming context and the
        // bound mission, ignoring case. For example, refresh (7, "M1") with context "M1" and bound
        // "m1" is applied; any mismatch or a null refresh rebinds.
        if (refresh != null && refresh.second.equals(context.missionId, ignoreCase = true) &&
            coordinator.activeContext?.missionId.equals(context.missionId, ignoreCase = true)) {
            coordinator.applyAuthoritativeRefresh(refresh.first, refresh.second, context)
            refreshMissionViews()
        } else bindMission(context)
    }

    /**
     * Without a bound mission nothing changes, so the panel keeps its last content or stays
     * hidden.
     */
    private fun refreshMissionViews() {
        val ctx = coordinator.activeContext ?: return
        view.visibility = View.VISIBLE
        titleView.text = ctx.title
        requirementsView.text = buildString {
            append(MissionFulfillmentPresentation.taskRequirementsText(ctx)).append('\n')
            // Only video missions show the duration rule.
            if (ctx.isVideo()) append(ctx.durationConstraints.formatRequirementLabel()).append('\n')
            append("State: ${ctx.state}\nCompensation: ${ctx.formatCompensation()}")
        }
        payoutPreference.bind(ctx)
        consentCheck.isChecked = ctx.userConsentGiven
        updateSourceSummaryDisplay()
        updateCaptureControlLabels()
        updateSubmissionButtonState()
        // Supplied evidence is shown over the fresh state, which relabels and disables submit.
        if (ctx.isEvidenceSupplied()) showEvidenceSuppliedState(ctx.evidenceId.orEmpty(), ctx.acquisitionSource)
    }

    fun showEvidenceSuppliedState(evidenceId: String, acquisitionSource: String) {
        submissionStatusView.visibility = View.VISIBLE
        submissionStatusView.text = "✅ Evidence supplied. Evidence: $evidenceId\nSource: " +
            MissionFulfillmentPresentation.formatAcquisitionSourceLabel(acquisitionSource)
        submitButton.text = "✅ Evidence Supplied"
        updateCaptureControlLabels()
        updateSubmissionButtonState()
    }

    // ── Views ───────────────────────────────────────────────────────────────

    private fun presentationSource() = if (selectedSourceKind == "LIVE_STREAM_CAPTURE") "LIVE_STREAM_CAPTURE" else "PHONE_CAMERA"

    fun updateSourceSummaryDisplay() {
        sourceSummaryView.text = "Source: $selectedSourceDisplayName"
    }

    fun updateCaptureControlLabels() {
        val ctx = coordinator.activeContext
        // The capture button's text depends on whether recording is running, because the same
        // button stops it.
        captureButton.text = MissionFulfillmentPresentation.primaryCaptureButtonText(ctx, presentationSource(),
            liveCaptureState == LiveCaptureState.RECORDING)
        sourceButton.text = MissionFulfillmentPresentation.secondaryCaptureButtonText(ctx, presentationSource())
        consentCheck.text = MissionFulfillmentPresentation.consentCheckBoxText(ctx,
            if (activeProvisionalEvidenceId != null) "LIVE_STREAM_CAPTURE" else ctx?.acquisitionSource)
        // Once evidence is supplied, both capture buttons stay disabled whatever the live state
        // is.
        val open = ctx != null && !ctx.isEvidenceSupplied()
        // RECORDING is left out here so the button can stop the recording.
        captureButton.isEnabled = open && liveCaptureState !in setOf(LiveCaptureState.STARTING, LiveCaptureState.VERIFYING_FRAMES, LiveCaptureState.STOPPING)
        sourceButton.isEnabled = open && liveCaptureState !in setOf(LiveCaptureState.STARTING, LiveCaptureState.VERIFYING_FRAMES,
            LiveCaptureState.RECORDING, LiveCaptureState.STOPPING)
    }

    /** A photo goes up with the payout preference when the panel shows one. */
    private fun usesPayoutPreference() = payoutPreference.visibility == View.VISIBLE &&
        coordinator.activeContext?.capturedEvidenceFile?.extension != "mp4"

    /**
     * Submit needs a bound mission without supplied evidence, no preference upload in flight and
     * no live capture running, plus either a provisional id, a video, no visible preference or a
     * ready preference. A photo whose preference is visible but not ready keeps it disabled.
     */
    fun updateSubmissionButtonState() {
        val ctx = coordinator.activeContext
        val capturing = liveCaptureState in setOf(LiveCaptureState.STARTING, LiveCaptureState.VERIFYING_FRAMES,
            LiveCaptureState.RECORDING, LiveCaptureState.STOPPING)
        submitButton.isEnabled = ctx != null && !ctx.isEvidenceSupplied() && !preferenceSubmitting && !capturing &&
            (activeProvisionalEvidenceId != null || !usesPayoutPreference() || payoutPreference.ready)
    }

    fun displayCapturedEvidence(file: File) {
        // The size is whole kilobytes by integer division: a 1 500-byte file shows 1 KB, a
        // 900-byte file 0 KB.
        previewMetadataView.text = "Captured: ${file.name} • ${file.length() / 1024} KB • Source: $selectedSourceDisplayName"
        (viewfinderPlaceholderView as TextView).text = "Evidence ready for review"
        viewfinderPlaceholderView.visibility = View.VISIBLE
        updateSubmissionButtonState()
    }

    /**
     * Every state change rewrites the status text, logs an event and recomputes both sets of
     * button rules, so these rules follow the state without further calls.
     */
    fun transitionTo(state: LiveCaptureState, message: String? = null, details: String? = null) {
        liveCaptureState = state
        liveStatusView.text = listOfNotNull("Live capture: ${state.name}", message, details).joinToString("\n")
        reconcileButton.visibility = if (liveCaptureSessionId != null &&
            state in setOf(LiveCaptureState.FINALIZATION_PENDING, LiveCaptureState.ERROR)) View.VISIBLE else View.GONE
        val ctx = coordinator.activeContext
        // Only ERROR logs the message as its error code.
        MissionFulfillmentDiagnostics.log("LIVE_CAPTURE_${state.name}", ctx?.missionId, ctx?.taskId, ctx?.assignmentId,
            coordinator.currentGeneration, errorCode = if (state == LiveCaptureState.ERROR) message else null)
        updateCaptureControlLabels()
        updateSubmissionButtonState()
    }

    /**
     * Formats with the default locale and one decimal place, e.g. 12.345 s shows "Recorded:
     * 12.3s".
     */
    fun formatDurationErrorDetails(message: String?, elapsedSec: Double, constraints: MissionDurationConstraints): String =
        "❌ FINALIZATION FAILED\n\n${message ?: "Finalization error"}\nRecorded: ${"%.1f".format(elapsedSec)}s\n" +
            constraints.formatRequirementLabel()

    private fun showDiagnostics() {
        diagnosticsView.visibility = View.VISIBLE
        // Shows the 12 most recent events, with the HTTP status and error code only when present.
        diagnosticsView.text = MissionFulfillmentDiagnostics.getRecentEvents().takeLast(12).joinToString("\n") {
            "${it.timestamp} ${it.eventName} gen=${it.contextGeneration ?: 0}" +
                (it.httpStatusCode?.let { code -> " http=$code" } ?: "") + (it.errorCode?.let { code -> " $code" } ?: "")
        }.ifEmpty { "No mission diagnostics yet." }
    }

    // ── Capture ─────────────────────────────────────────────────────────────

    private fun onPrimaryCapture() {
        val ctx = coordinator.activeContext ?: return
        // Photo missions take a phone photo. Video missions record on the phone unless the
        // wearable source is chosen, in which case the button starts or stops the live capture.
        when {
            !ctx.isVideo() -> capturePhone(isVideo = false)
            selectedSourceKind != "LIVE_STREAM_CAPTURE" -> capturePhone(isVideo = true)
            liveCaptureState == LiveCaptureState.RECORDING -> activity.lifecycleScope.launch { stopLiveCapture() }
            else -> activity.lifecycleScope.launch { startLiveCapture() }
        }
    }

    private fun onSecondaryCapture() {
        val ctx = coordinator.activeContext ?: return
        // On a photo mission the second button records a phone video. On a video mission it
        // toggles the source, and PHONE_FRONT counts as non-live, so it switches to the wearable.
        if (!ctx.isVideo()) return capturePhone(isVideo = true)
        if (selectedSourceKind == "LIVE_STREAM_CAPTURE") {
            selectedSourceKind = "PHONE_CAMERA"; selectedSourceDisplayName = "Phone Camera"
        } else {
            selectedSourceKind = "LIVE_STREAM_CAPTURE"; selectedSourceDisplayName = "Live Wearable Capture"
        }
        updateSourceSummaryDisplay()
        updateCaptureControlLabels()
    }

    /**
     * The activity returns the file; it is recorded as PHONE_CAMERA evidence, even from the front
     * camera, stamped with the current instant.
     */
    private fun capturePhone(isVideo: Boolean) = activity.captureMissionMedia(isVideo) { file ->
        coordinator.onEvidenceCaptured(file, "PHONE_CAMERA", Instant.now().toString())
        displayCapturedEvidence(file)
    }

    // ── Server calls ────────────────────────────────────────────────────────

    private fun liveCaptureUrl(ctx: ActiveMissionContext, suffix: String = "") =
        "${activity.serverUrl().trimEnd('/')}/api/v1/mission-fulfillment/${ctx.missionId}/tasks/${ctx.taskId}/live-capture$suffix"

    /** Runs a request with the bearer token off the main thread: the status and the JSON body (empty if none). */
    private suspend fun send(token: String, url: String, body: JSONObject? = null): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
        // Without a body the request stays a GET; with one it is a JSON POST.
        val builder = Request.Builder().url(url).header("Authorization", "Bearer $token")
        if (body != null) builder.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        // A body that is missing or not a JSON object becomes an empty object, so callers can read
        // it with the opt accessors; network failures still throw IOException to the caller.
        activity.httpClient.newCall(builder.build()).execute().use { response ->
            response.code to (runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull() ?: JSONObject())
        }
    }

    // ── Live capture: start, stop and finalize, reconcile, commit ──────────

    /**
     * Opens a live capture on the server, publishes the glasses' stream to its WebRTC session,
     * records once real frames are confirmed on both sides and stops itself at the mission's
     * auto-stop threshold.
     */
    suspend fun startLiveCapture() {
        val ctx = coordinator.activeContext ?: return
        transitionTo(LiveCaptureState.STARTING)
        try {
            val token = activity.authenticatedTokenOrNull() ?: throw IllegalStateException("Authentication required.")
            // Any provisional evidence left for this mission is cleared before a new session
            // opens.
            clearProvisionalEvidenceIfMatches(ctx.missionId)
            val (code, body) = send(token, liveCaptureUrl(ctx),
                JSONObject().put("assignmentId", ctx.assignmentId).put("acquisitionSource", "LIVE_STREAM_CAPTURE"))
            // The server's message is preferred, otherwise the status, e.g. "HTTP 409".
            if (code !in 200..299) throw IllegalStateException(body.optString("message").ifBlank { "HTTP $code" })
            val streamSessionId = body.getString("streamSessionId")
            liveCaptureSessionId = streamSessionId
            // With a device session but no stream, video frames are started first, and a stream
            // still missing after that aborts.
            if (MainActivity.activeStream == null && MainActivity.activeSession != null) activity.startVideoFrames {}
            if (MainActivity.activeStream == null) {
                return withContext(Dispatchers.Main, MissionFulfillmentControllerStartLiveCaptureStreamFailed(this,
                    "No glasses camera stream. Connect your glasses, then start the capture again."))
            }
            withContext(Dispatchers.Main, MissionFulfillmentControllerStartLiveCaptureVerifyingFrames(this))
            // Frames counted before the transport starts are the baseline, so only new glasses
            // frames confirm the capture.
            val datAtStart = activity.frameCount
            startLiveCaptureTransport(body.getString("signalingUrl"), streamSessionId)
            // Real frames must arrive from the glasses (DAT) and be written into WebRTC.
            var datFrames = 0L
            var realWritten = 0L
            // Polls at most 40 times with 250 ms pauses, about 10 s, until both the glasses frames
            // and the frames written into WebRTC have grown.
            for (attempt in 0 until 40) {
                if (MainActivity.activeStream == null) {
                    activity.stopWearableCapture("live capture stream failed")
                    return withContext(Dispatchers.Main, MissionFulfillmentControllerStartLiveCaptureStreamFailed(this,
                        "The glasses stream ended (${MainActivity.latestStreamError ?: "no error reported"})."))
                }
                datFrames = (activity.frameCount - datAtStart).toLong()
                realWritten = activity.webrtcController.realFramesWritten
                if (datFrames > 0 && realWritten > 0) break
                delay(250)
            }
            // If either count is still zero after the polling, the wearable capture is stopped and
            // recording never begins.
            if (datFrames <= 0 || realWritten <= 0) {
                activity.stopWearableCapture("live capture frames unconfirmed")
                return withContext(Dispatchers.Main, MissionFulfillmentControllerStartLiveCaptureFramesUnconfirmed(this, datFrames, realWritten))
            }
            recordingStartedAtMs = SystemClock.elapsedRealtime()
            withContext(Dispatchers.Main, MissionFulfillmentControllerStartLiveCaptureRecording(this, streamSessionId))
            // The auto-stop runs apart from this call. It stops only if the same session is still
            // recording, so an old timer cannot stop a newer capture; a threshold of 30.5 s waits
            // 30 500 ms.
            activity.lifecycleScope.launch {
                delay((ctx.durationConstraints.autoStopThresholdSeconds * 1000).toLong())
                if (liveCaptureState == LiveCaptureState.RECORDING && liveCaptureSessionId == streamSessionId) stopLiveCapture()
            }
        } catch (e: Exception) {
            // HTTP errors, a missing JSON key and auth failures all end here.
            withContext(Dispatchers.Main, MissionFulfillmentControllerStartLiveCaptureStartFailed(this, e))
        }
    }

    suspend fun stopLiveCapture() {
        val ctx = coordinator.activeContext ?: return
        // Without an open session there is nothing to finalize, so the call does nothing.
        val sessionId = liveCaptureSessionId ?: return
        // Measured before STOPPING and the network round trip, so the reported duration excludes
        // them.
        val elapsedSec = (SystemClock.elapsedRealtime() - recordingStartedAtMs) / 1000.0
        transitionTo(LiveCaptureState.STOPPING)
        withContext(Dispatchers.Main, MissionFulfillmentControllerStopLiveCaptureStopWearable(this))
        try {
            val token = activity.authenticatedTokenOrNull() ?: return onReconcileAuthExpired()
            val (code, body) = send(token, liveCaptureUrl(ctx, "/$sessionId/finalize"), JSONObject().put("durationSeconds", elapsedSec))
            // 401 ends in the auth-expired path, and 202 means the server is still finalizing,
            // left for reconcile. Any other 2xx carries the finalized status and the recording is
            // fetched.
            when {
                code == 401 -> onReconcileAuthExpired()
                code == 202 -> onReconcileFinalizationPending()
                code !in 200..299 -> throw IllegalStateException(body.optString("message").ifBlank { "HTTP $code" })
                else -> bindFinalizedCapture(ctx, sessionId, token, body)
            }
        } catch (e: IOException) {
            // A network failure is treated as pending, keeping the session id so reconcile can ask
            // again.
            onReconcileFinalizationPending()
        } catch (e: Exception) {
            withContext(Dispatchers.Main, MissionFulfillmentControllerStopLiveCaptureFinalizationError(this, e, elapsedSec, ctx.durationConstraints))
        }
    }

    /** Downloads a finalized capture's recording and binds it as provisional evidence for commit. */
    private suspend fun bindFinalizedCapture(ctx: ActiveMissionContext, sessionId: String, token: String, status: JSONObject) {
        // One file per session in the cache's evidence folder, overwritten if the same session is
        // downloaded again.
        val file = File(File(activity.cacheDir, "evidence").apply { mkdirs() }, "live-$sessionId.mp4")
        withContext(Dispatchers.IO) {
            activity.httpClient.newCall(Request.Builder().url(liveCaptureUrl(ctx, "/$sessionId/recording"))
                .header("Authorization", "Bearer $token").build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Recording unavailable (HTTP ${response.code})")
                // The whole recording is read into memory before being written.
                file.writeBytes(checkNotNull(response.body).bytes())
            }
        }
        transitionTo(LiveCaptureState.FINALIZED, "Live capture finalized. Review it, confirm consent and commit.")
        // optDouble gives NaN when the duration is absent, and a blank hash is passed as null.
        bindLiveProvisionalEvidence(ctx.missionId, ctx.assignmentId, status.getString("provisionalEvidenceId"), file,
            status.optDouble("durationSeconds"), status.optString("sha256").ifBlank { null })
        updateSubmissionButtonState()
    }

    suspend fun reconcileLiveCapture() {
        val ctx = coordinator.activeContext ?: return
        val sessionId = liveCaptureSessionId ?: return
        // The token check sits outside the try, so only the status request and download below are
        // covered by the IOException handler.
        val token = activity.authenticatedTokenOrNull() ?: return onReconcileAuthExpired()
        try {
            val (code, body) = send(token, liveCaptureUrl(ctx, "/$sessionId"))
            val status = body.optString("status")
            when {
                code == 401 -> onReconcileAuthExpired()
                // Any non-2xx other than 401 is shown as a failure with the server message, if
                // any, and the status code.
                code !in 200..299 -> onReconcileFinalizationFailed(body.optString("message").ifBlank { null }, "HTTP $code")
                status == "FINALIZED" -> bindFinalizedCapture(ctx, sessionId, token, body)
                status == "FAILED" -> {
                    // A FAILED session drops this mission's provisional evidence before the
                    // failure is shown; statuses other than FINALIZED and FAILED count as pending.
                    clearProvisionalEvidenceIfMatches(ctx.missionId)
                    onReconcileFinalizationFailed(body.optString("failureMessage").ifBlank { null }, body.optString("failureCode").ifBlank { null })
                }
                else -> onReconcileFinalizationPending()
            }
        } catch (e: IOException) {
            onReconcileFinalizationPending()
        }
    }

    suspend fun commitLiveEvidence() {
        val provisionalId = activeProvisionalEvidenceId ?: return
        // The guard runs before the token check, so a rejection is shown even when signed out.
        val allowed = guardedSubmission() ?: return
        val token = activity.authenticatedTokenOrNull() ?: return showSubmitActiveEvidenceAuthRequired()
        val sessionId = liveCaptureSessionId ?: return
        val ctx = coordinator.activeContext ?: return
        submitButton.isEnabled = false
        try {
            val (code, body) = send(token, liveCaptureUrl(ctx, "/$sessionId/commit"),
                JSONObject().put("provisionalEvidenceId", provisionalId).put("assignmentId", allowed.assignmentId))
            if (code !in 200..299) throw IllegalStateException(body.optString("message").ifBlank { "HTTP $code" })
            // Cleared before IDLE is entered, so transitionTo hides the reconcile button.
            liveCaptureSessionId = null
            onCommitEvidenceSucceeded(body.optString("evidenceId").ifBlank { null })
            transitionTo(LiveCaptureState.IDLE)
        } catch (e: Exception) {
            // Any failure, network included, goes to the commit-failure handler with the
            // exception.
            onCommitEvidenceFailed(e)
        }
    }

    // ── Submission ──────────────────────────────────────────────────────────

    /** The coordinator's guard; a rejection is shown as it says and keeps the capture and consent. */
    private fun guardedSubmission(): SubmissionGuardResult.Allowed? =
        when (val guard = coordinator.evaluateSubmissionGuard(consentCheck.isChecked)) {
            is SubmissionGuardResult.Allowed -> guard
            is SubmissionGuardResult.Rejected -> {
                submissionStatusView.visibility = View.VISIBLE
                submissionStatusView.text = when (guard.reason) {
                    "CONSENT_NOT_GIVEN" -> "Confirm your consent to share this evidence before submitting."
                    "NO_CAPTURED_EVIDENCE_FILE" -> "Capture evidence for this Mission before submitting."
                    else -> guard.promptMessage
                } + "\n(${guard.reason})"
                // The box is set to the consent the guard reports, which keeps the coordinator and
                // the box in step.
                consentCheck.isChecked = guard.consentGiven
                null
            }
        }

    suspend fun submitActiveEvidence() {
        val allowed = guardedSubmission() ?: return
        val token = activity.authenticatedTokenOrNull()
        val party = activity.authenticatedPartyIdOrNull()
        if (token == null || party == null) return showSubmitActiveEvidenceAuthRequired()
        submitButton.isEnabled = false
        submissionStatusView.visibility = View.VISIBLE
        submissionStatusView.text = "Submitting evidence…"
        // A photo with a visible payout preference is uploaded together with the selected receipt
        // on the IO dispatcher, and this method returns without the plain upload below.
        if (usesPayoutPreference()) {
            val selected = payoutPreference.receipt ?: return updateSubmissionButtonState()
            val client = payoutPreference.submissionClient()
            preferenceSubmitting = true
            withContext(Dispatchers.IO) { submitPhotoWithPreference(client, allowed, selected, party, token) }
            return
        }
        try {
            // The file extension alone decides the media type: mp4 goes up unchanged as video,
            // everything else is normalized and sent as JPEG.
            val isVideo = allowed.file.extension == "mp4"
            val (code, body) = withContext(Dispatchers.IO) {
                val bytes = allowed.file.readBytes().let { if (isVideo) it else activity.normalizeJpegBytes(it) }
                activity.httpClient.newCall(activity.missionEvidenceRequest(allowed.missionId, allowed.taskId, bytes,
                    if (isVideo) "video/mp4" else "image/jpeg", token, allowed.acquisitionSource, allowed.clientCaptureAt))
                    .execute().use { it.code to (runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull() ?: JSONObject()) }
            }
            if (code in 200..299) {
                // The id is read from the nested evidence object and is empty if either is
                // missing.
                val evidenceId = body.optJSONObject("evidence")?.optString("evidenceId").orEmpty()
                withContext(Dispatchers.Main, MissionFulfillmentControllerSubmitActiveEvidenceSuccess(this, evidenceId, allowed))
            } else {
                withContext(Dispatchers.Main, MissionFulfillmentControllerSubmitActiveEvidenceFailure(this,
                    body.optString("message").ifBlank { "HTTP $code" }))
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main, MissionFulfillmentControllerSubmitActiveEvidenceFailure(this, e.message ?: e.toString()))
        }
    }
}
