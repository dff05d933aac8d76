/*
 * Records mission-fulfillment diagnostic events in two places: an in-memory history capped at 200
 * entries and one Logcat line per event. log builds a DiagnosticEvent with a UTC millisecond
 * timestamp, appends it to the history while holding the list's lock, and then writes a key=value
 * message. getRecentEvents and clearRecentEvents take the same lock, so a reader never sees the
 * history half-trimmed.
 */
package com.obrotix.thrallvision.app.mission

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object MissionFulfillmentDiagnostics {
    private const val TAG = "TV-MISSION-DIAG"
    private val eventHistory = Collections.synchronizedList(mutableListOf<DiagnosticEvent>())

    fun log(
        eventName: String,
        publicMissionId: String?,
        taskId: Long?,
        assignmentId: Long?,
        contextGeneration: Long?,
        httpStatusCode: Int? = null,
        errorCode: String? = null
    ): DiagnosticEvent {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe. The
        // literal 'Z' suffix is only correct because the zone is forced to UTC.
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())

        val safeMissionId = publicMissionId ?: "NONE"
        val safeTaskId = taskId?.toString() ?: "NONE"
        val safeAssignmentId = assignmentId?.toString() ?: "NONE"
        // A missing generation prints as "0" in the log line, where other missing fields print
        // "NONE". The stored event still keeps the null.
        val safeGeneration = contextGeneration?.toString() ?: "0"
        val safeStatus = httpStatusCode?.toString() ?: "NONE"
        val safeError = errorCode ?: "NONE"

        val event = DiagnosticEvent(
            timestamp = timestamp,
            eventName = eventName,
            publicMissionId = publicMissionId,
            taskId = taskId,
            assignmentId = assignmentId,
            contextGeneration = contextGeneration,
            httpStatusCode = httpStatusCode,
            errorCode = errorCode
        )

        // Add to memory ring-buffer
        synchronized(eventHistory) {
            // Adding and trimming happen in one synchronized block, so concurrent callers cannot
            // push the size past 200. Removing index 0 drops the oldest entry; for example, the
            // 201st add evicts the first event.
            eventHistory.add(event)
            if (eventHistory.size > 200) {
                eventHistory.removeAt(0)
            }
        }

        // If Log.i throws, as it can outside an Android runtime, the same line is printed to
        // standard output instead.
        val message = "[$TAG] timestamp=$timestamp event=$eventName mission=$safeMissionId task=$safeTaskId assignment=$safeAssignmentId gen=$safeGeneration status=$safeStatus error=$safeError"
        
        // Emit to Logcat safely
        runCatching { Log.i(TAG, message) }
            .onFailure { println(message) }

        return event
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads keep
     * logging.
     */
    fun getRecentEvents(): List<DiagnosticEvent> {
        return synchronized(eventHistory) {
            eventHistory.toList()
        }
    }

    fun clearRecentEvents() {
        synchronized(eventHistory) {
            eventHistory.clear()
        }
    }
}

data class DiagnosticEvent(
    val timestamp: String,
    val eventName: String,
    val publicMissionId: String?,
    val taskId: Long?,
    val assignmentId: Long?,
    val contextGeneration: Long?,
    val httpStatusCode: Int?,
    val errorCode: String?
)
