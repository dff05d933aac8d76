/*
 * Asks the wearables SDK for the camera permission status, stores it in
 * latestCameraPermissionStatus, and shows it as a green or red checklist line on the UI thread.
 */
package com.obrotix.thrallvision.app

import android.graphics.Color
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus

internal suspend fun MainActivity.refreshCameraPermissionReadiness() {
    val result = Wearables.checkPermissionStatus(Permission.CAMERA)
    // When the check fails, the stored status and checklist text keep their earlier values.
    if (!result.isSuccess) return
    val status: PermissionStatus = result.getOrThrow()
    latestCameraPermissionStatus = status
    runOnUiThread {
        if (status == PermissionStatus.Granted) {
            checklistCameraPermissionText.text = "● Camera permission/readiness: GRANTED"
            checklistCameraPermissionText.setTextColor(Color.GREEN)
        } else {
            checklistCameraPermissionText.text = "○ Camera permission/readiness: DENIED ($status)"
            checklistCameraPermissionText.setTextColor(Color.RED)
        }
    }
}
