package com.obrotix.thrallvision.app.mission

import java.io.File

/**
 * Binds a captured temporary file as provisional evidence for the matching active mission.
 */
internal fun MissionFulfillmentController.bindLiveProvisionalEvidence(missionId: String, targetAssignmentId: Long?, provId: String, tempFile: File, duration: Double, sha256: String?) {
    val context = coordinator.activeContext
    // Binding happens only for the active mission, matched ignoring case, and only while no
    // evidence is supplied yet; otherwise the call does nothing.
    if (context != null && context.missionId.equals(missionId, ignoreCase = true) && !context.isEvidenceSupplied()) {
        // A null assignment ID on either side skips this check, so only two known, differing IDs
        // block binding.
        if (targetAssignmentId != null && context.assignmentId != null && context.assignmentId != targetAssignmentId) {
            // Ignore binding if the assignment IDs do not match.
            return
        }
        activeProvisionalEvidenceId = provId
        coordinator.setAcquisitionSource("LIVE_STREAM_CAPTURE")
        coordinator.onEvidenceCaptured(tempFile, "LIVE_STREAM_CAPTURE")

        selectedSourceKind = "LIVE_STREAM_CAPTURE"
        selectedSourceDisplayName = "Live Wearable Capture"
        
        updateSourceSummaryDisplay()
        updateCaptureControlLabels()
        
        displayCapturedEvidence(tempFile)
        
        // Update labels to reflect commit requirement
        previewMetadataView.text = "Duration: ${String.format("%.1f", duration)}s • Source: Live Stream Capture (Wearable) • SHA: ${sha256?.take(12).orEmpty()}..."
        submitButton.text = "📤 COMMIT EVIDENCE"
    }
}
