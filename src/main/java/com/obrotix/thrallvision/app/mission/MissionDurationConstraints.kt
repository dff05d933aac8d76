package com.obrotix.thrallvision.app.mission

import org.json.JSONObject
import java.util.regex.Pattern

/**
 * Mission duration rules: the allowed duration range and the target duration of a task.
 */
data class MissionDurationConstraints(
    val minDurationSeconds: Double = 5.0,
    val maxDurationSeconds: Double = 15.5,
    val targetDuration: String = "8–10 sec"
) {
    /** Auto-stop one second below max, but at least one second above min */
    val autoStopThresholdSeconds: Double
        get() = (maxDurationSeconds - 1.0).coerceAtLeast(minDurationSeconds + 1.0)

    /** Strict minimum check — duration must be >= min */
    val isMinimumSatisfied: (Double) -> Boolean = { durationSec ->
        durationSec >= minDurationSeconds
    }

    /**
     * Label showing duration requirements
     */
    fun formatRequirementLabel(): String {
        // Formatting follows the default locale, so 15.5 may render as "15,5".
        val min = "%.1f".format(minDurationSeconds)
        val max = "%.1f".format(maxDurationSeconds)
        return "Required: ${min}–${max}s • Target: $targetDuration"
    }

    companion object {
        val DEFAULT = MissionDurationConstraints()

        private val DURATION_RANGE_PATTERN = Pattern.compile(
            "(?:valid\\s+duration\\s+)?(?<!target[\\s:]{0,9})(?<![\\d.])(\\d+(?:\\.\\d+)?)\\s*(?:to|-)\\s*(\\d+(?:\\.\\d+)?)\\s*sec",
            Pattern.CASE_INSENSITIVE
        )
        private val TARGET_PATTERN = Pattern.compile(
            "target\\s*(\\d+(?:-\\d+)?)\\s*sec",
            Pattern.CASE_INSENSITIVE
        )

        fun fromMissionContext(context: ActiveMissionContext?): MissionDurationConstraints {
            if (context == null) return MissionDurationConstraints()
            val text = "${context.taskTitle} ${context.objective} ${context.briefing}"
            var minSec = 5.0
            var maxSec = 15.5
            val rangeMatcher = DURATION_RANGE_PATTERN.matcher(text)
            // Only the first range found in the combined text is used, skipping a target range such
            // as "target 8-10 sec". For example, "valid duration 6 to 12 sec" gives 6.0–12.0; with
            // no usable match, the 5.0–15.5 defaults stay.
            if (rangeMatcher.find()) {
                val parsedMin = rangeMatcher.group(1)?.toDoubleOrNull()
                val parsedMax = rangeMatcher.group(2)?.toDoubleOrNull()
                // Use the parsed range only when both bounds are valid and ordered
                if (parsedMin != null && parsedMax != null && parsedMax > parsedMin) {
                    minSec = parsedMin
                    maxSec = parsedMax
                }
            }
            val targetMatcher = TARGET_PATTERN.matcher(text)
            val target = if (targetMatcher.find()) {
                // A hyphenated target such as "target 8-10 sec" keeps its ASCII hyphen and gives
                // "8-10 sec", while the fallback uses an en dash.
                targetMatcher.group(1)?.let { "$it sec" } ?: "8–10 sec"
            } else {
                "8–10 sec"
            }
            return MissionDurationConstraints(
                minDurationSeconds = minSec,
                maxDurationSeconds = maxSec,
                targetDuration = target
            )
        }

        fun fromMissionJson(missionJson: JSONObject?): MissionDurationConstraints {
            // A null object, an empty or absent task list, or a non-object first entry all yield
            // the shared DEFAULT.
            if (missionJson == null) return DEFAULT
            val tasks = missionJson.optJSONArray("tasks")
            if (tasks != null && tasks.length() > 0) {
                // Only the first task is read. Missing or non-numeric fields fall back to the
                // defaults, and min and max are passed through as stored.
                val task = tasks.optJSONObject(0)
                if (task != null) {
                    val min = task.optDouble("minDurationSeconds", 5.0)
                    val max = task.optDouble("maxDurationSeconds", 15.5)
                    val target = task.optString("targetDuration", "8–10 sec")
                    return MissionDurationConstraints(min, max, target)
                }
            }
            return DEFAULT
        }
    }
}
