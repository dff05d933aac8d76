/*
 * Measures frame timing at five fixed pipeline stages and turns wearable capture timestamps into a
 * strictly increasing nanosecond timeline. Callers record frames into each StageMetrics and pass
 * each wearable timestamp through timestampTracker.resolveAndRecord. That call returns the value
 * to emit and keeps min, max and a rolling median of intervals for both the wearable clock and the
 * arrival clock. start resets every tracker and schedules a one-second ticker that runs
 * onPeriodicTick and then logs stage totals and timestamp cadence. stop cancels the ticker and
 * builds the final report from the same shared counters, which use atomics and per-object locks so
 * recording and reporting can run on different threads.
 */
package com.obrotix.thrallvision.app

import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.webrtc.FrameCorrelationTracker

/**
 * LiveCaptureCadenceTracker – tracks frame cadence across the live capture pipeline stages.
 *
 * Supports explicit meta (original wearable) vs arrival (Android) timestamp tracking.
 * Builds monotonic WebRTC timestamps per-session anchored to original wearable timestamp.
 * Logs fallback/non-monotonic/reanchoring and capture-values (with safe exception handling).
 * Produces periodic and final summary logs.
 */
class LiveCaptureCadenceTracker(private val onLog: (String) -> Unit) {

    /**
     * Sends the message to the onLog callback first, then to the Android log. The platform call is
     * wrapped so that a throwing android.util.Log never stops the callback output or the caller.
     */
    private fun safeLog(tag: String, message: String) {
        onLog(message)
        try {
            android.util.Log.i(tag, message)
        } catch (t: Throwable) {
        }
    }

    /**
     * The callback receives only the throwable's message appended to the text, while the platform
     * log receives the full throwable.
     */
    private fun safeLogErr(tag: String, message: String, t: Throwable) {
        onLog(message + ": " + t.message)
        try {
            android.util.Log.e(tag, message, t)
        } catch (ignored: Throwable) {
        }
    }

    companion object {
        /**
         * Common clock for stage frame times and session elapsed time; only differences between
         * its values carry meaning.
         */
        fun currentMonotonicNs(): Long = System.nanoTime()

        /**
         * Arrival clock: elapsedRealtimeNanos when the Android call succeeds, otherwise
         * System.nanoTime, which counts from a different origin.
         */
        fun defaultArrivalNs(): Long {
            return try {
                android.os.SystemClock.elapsedRealtimeNanos()
            } catch (t: Throwable) {
                System.nanoTime()
            }
        }

        /**
         * Warning-level logger used by resolveAndRecord. WearableTimestampTracker is a nested
         * class with no reference to an outer instance, so its messages cannot reach onLog.
         */
        fun safeLogStatic(tag: String, message: String) {
            try {
                android.util.Log.w(tag, message)
            } catch (t: Throwable) {
                // Fall back to stdout when the platform log is unavailable
                println("[$tag] $message")
            }
        }
    }

    /**
     * Frame counters and interval statistics for one pipeline stage. A firstFrameNs of 0 means no
     * frame has been recorded yet.
     */
    class StageMetrics(
        val stageId: Int,
        val stageName: String
    ) {
        /**
         * Incremented outside the lock so summaries can read it without blocking, which means it
         * may briefly run ahead of the interval stats.
         */
        val totalCount: AtomicLong = AtomicLong(0)
        val droppedCount: AtomicLong = AtomicLong(0)
        @Volatile var firstFrameNs: Long = 0
        @Volatile var lastFrameNs: Long = 0
        /**
         * Long.MAX_VALUE marks that no interval has been recorded yet; the reports print 0 while
         * it stays at that value.
         */
        @Volatile var minIntervalNs: Long = Long.MAX_VALUE
        @Volatile var maxIntervalNs: Long = 0
        /**
         * Holds the last 120 positive intervals and is used only for the median.
         */
        private val recentIntervalsNs: ArrayDeque<Long> = ArrayDeque(120)
        private val lock: Any = Any()

        /**
         * The first call only stores the time. Each later call measures the gap from the previous
         * frame, so frames at 100, 133 and 166 ms add two 33 ms intervals. Zero or negative gaps,
         * from equal or out-of-order times, are left out of the stats.
         */
        fun recordFrame(nowNs: Long = currentMonotonicNs()) {
            totalCount.incrementAndGet()
            synchronized(lock) {
                if (firstFrameNs == 0L) {
                    firstFrameNs = nowNs
                } else {
                    val delta = nowNs - lastFrameNs
                    if (delta > 0) {
                        if (delta < minIntervalNs) minIntervalNs = delta
                        if (delta > maxIntervalNs) maxIntervalNs = delta
                        // Evicting the oldest entry before adding keeps the window at no more than
                        // 120 intervals.
                        if (recentIntervalsNs.size >= 120) recentIntervalsNs.removeFirst()
                        recentIntervalsNs.addLast(delta)
                    }
                }
                // Moves even when the gap was rejected, so the next interval is measured from this
                // frame.
                lastFrameNs = nowNs
            }
        }

        /**
         * Drops are counted apart from frames and can be added in batches.
         */
        fun recordDrop(count: Long = 1) {
            droppedCount.addAndGet(count)
        }

        /**
         * Sorts a copy of the window under the lock. An even-sized window averages the two middle
         * values: 30, 33, 34 and 40 ms give (33 + 34) / 2 = 33.5 ms. An empty window gives 0.0.
         */
        fun getMedianIntervalMs(): Double {
            synchronized(lock) {
                if (recentIntervalsNs.isEmpty()) return 0.0
                val sorted = recentIntervalsNs.sorted()
                val mid = sorted.size / 2
                return if (sorted.size % 2 == 0 && sorted.size > 1) {
                    (sorted[mid - 1] + sorted[mid]) / 2.0 / 1_000_000.0
                } else {
                    sorted[mid].toDouble() / 1_000_000.0
                }
            }
        }

        /**
         * Also zeroes snapshotCount, so the first periodic delta after a restart counts from zero.
         */
        fun reset() {
            totalCount.set(0)
            droppedCount.set(0)
            firstFrameNs = 0
            lastFrameNs = 0
            minIntervalNs = Long.MAX_VALUE
            maxIntervalNs = 0
            synchronized(lock) {
                recentIntervalsNs.clear()
            }
            snapshotCount = 0
        }

        // Total count at the previous periodic summary
        var snapshotCount = 0L
    }

    /**
     * Holds the state that maps wearable microsecond timestamps onto emitted nanosecond
     * timestamps. Fields set to -1 are unset, and the latest* values feed the periodic log.
     */
    class WearableTimestampTracker {
        @Volatile var latestMetaTimestampDeltaMs: Double = 0.0
        @Volatile var latestArrivalTimestampDeltaMs: Double = 0.0
        @Volatile var latestMetaTimestampUs: Long = 0
        @Volatile var latestWebrtcTimestampNs: Long = 0
        @Volatile var webRtcBaseNs: Long = -1L  // emitted monotonic anchor for current meta/arrival domain
        /**
         * Wearable timestamp that maps exactly to webRtcBaseNs. Within a segment, emitted =
         * webRtcBaseNs + (timestampUs - metaOriginTimestampUs) * 1000.
         */
        @Volatile var metaOriginTimestampUs: Long = -1L
        @Volatile var lastAcceptedMetaTimestampUs: Long = -1L  // strict previous valid for monotonicity check
        /**
         * Each value resolveAndRecord returns is strictly greater than this one.
         */
        @Volatile var lastEmittedTimestampNs: Long = -1L
        @Volatile var lastArrivalNs: Long = -1L
        val timestampFallbackCount: AtomicLong = AtomicLong(0)
        val timestampNonMonotonicCount: AtomicLong = AtomicLong(0)
        val totalFramesEvaluated: AtomicLong = AtomicLong(0)
        val validMetaCount: AtomicLong = AtomicLong(0)
        /**
         * Counts segment restarts; every reanchor is also counted in timestampFallbackCount.
         */
        val reanchorCount: AtomicLong = AtomicLong(0)
        @Volatile var metaMinIntervalNs: Long = Long.MAX_VALUE
        @Volatile var metaMaxIntervalNs: Long = 0
        @Volatile var metaFirstTimestampUs: Long = -1L
        @Volatile var metaLastTimestampUs: Long = -1L
        private val recentMetaIntervalsNs: ArrayDeque<Long> = ArrayDeque(120)
        @Volatile var arrivalMinIntervalNs: Long = Long.MAX_VALUE
        @Volatile var arrivalMaxIntervalNs: Long = 0
        private val recentArrivalIntervalsNs: ArrayDeque<Long> = ArrayDeque(120)
        private val lock: Any = Any()

        /**
         * Returning the mapping fields to -1 makes the next valid timestamp anchor a fresh
         * segment. Clearing lastEmittedTimestampNs drops any continuity with the previous
         * session's output.
         */
        fun reset() {
            timestampFallbackCount.set(0)
            timestampNonMonotonicCount.set(0)
            totalFramesEvaluated.set(0)
            validMetaCount.set(0)
            reanchorCount.set(0)
            webRtcBaseNs = -1L
            metaOriginTimestampUs = -1L
            lastAcceptedMetaTimestampUs = -1L
            lastEmittedTimestampNs = -1L
            lastArrivalNs = -1L
            latestMetaTimestampUs = 0
            latestWebrtcTimestampNs = 0
            latestMetaTimestampDeltaMs = 0.0
            latestArrivalTimestampDeltaMs = 0.0
            metaMinIntervalNs = Long.MAX_VALUE
            metaMaxIntervalNs = 0
            metaFirstTimestampUs = -1L
            metaLastTimestampUs = -1L
            arrivalMinIntervalNs = Long.MAX_VALUE
            arrivalMaxIntervalNs = 0
            synchronized(lock) {
                recentMetaIntervalsNs.clear()
                recentArrivalIntervalsNs.clear()
            }
        }

        /**
         * Records arrival cadence, decides whether the wearable timestamp is usable, and returns
         * the timestamp to emit. It then logs fallbacks and registers the frame for correlation. A
         * timestamp is usable only when it is positive and greater than the last accepted one, so
         * zero, negative, duplicate or backward values take the fallback path.
         */
        fun resolveAndRecord(
            timestampUs: Long,
            arrivalNs: Long = defaultArrivalNs(),
            captureFrameId: Long = 0L
        ): Long {
            totalFramesEvaluated.incrementAndGet()
            latestMetaTimestampUs = timestampUs

            synchronized(lock) {
                // Arrival tracking
                if (lastArrivalNs > 0) {
                    val arrivalDelta = arrivalNs - lastArrivalNs
                    if (arrivalDelta > 0) {
                        if (arrivalDelta < arrivalMinIntervalNs) arrivalMinIntervalNs = arrivalDelta
                        if (arrivalDelta > arrivalMaxIntervalNs) arrivalMaxIntervalNs = arrivalDelta
                        if (recentArrivalIntervalsNs.size >= 120) recentArrivalIntervalsNs.removeFirst()
                        recentArrivalIntervalsNs.addLast(arrivalDelta)
                        latestArrivalTimestampDeltaMs = arrivalDelta / 1_000_000.0
                    }
                }
                lastArrivalNs = arrivalNs

                // Core timestamp source decision
                val isValidMeta = timestampUs > 0L && (lastAcceptedMetaTimestampUs < 0L || timestampUs > lastAcceptedMetaTimestampUs)
                // Captured before the update below, for the interval stat and the log line.
                val prevTimestampUs = lastAcceptedMetaTimestampUs
                var fallback = false
                var reanchor = false
                var candidate: Long
                var candidateMapped: Long

                if (isValidMeta) {
                    lastAcceptedMetaTimestampUs = timestampUs
                    validMetaCount.incrementAndGet()

                    // Meta stats
                    if (metaFirstTimestampUs < 0L) {
                        metaFirstTimestampUs = timestampUs
                    } else if (prevTimestampUs > 0L) {
                        // Microseconds times 1000 gives nanoseconds: 1_033_333 - 1_000_000 =
                        // 33_333 µs, which is 33_333_000 ns or 33.333 ms.
                        val exactDeltaNs = (timestampUs - prevTimestampUs) * 1000L
                        if (exactDeltaNs > 0L) {
                            if (exactDeltaNs < metaMinIntervalNs) metaMinIntervalNs = exactDeltaNs
                            if (exactDeltaNs > metaMaxIntervalNs) metaMaxIntervalNs = exactDeltaNs
                            if (recentMetaIntervalsNs.size >= 120) recentMetaIntervalsNs.removeFirst()
                            recentMetaIntervalsNs.addLast(exactDeltaNs)
                            latestMetaTimestampDeltaMs = exactDeltaNs / 1_000_000.0
                        }
                    }
                    metaLastTimestampUs = timestampUs

                    // Monotonic mapping from meta origin
                    if (metaOriginTimestampUs < 0L || webRtcBaseNs < 0L) {
                        // First or after reset: anchor base to something > lastEmitted (or arrival fallback)
                        webRtcBaseNs = if (lastEmittedTimestampNs > 0L && arrivalNs <= lastEmittedTimestampNs) {
                            // This branch can see a positive lastEmittedTimestampNs when fallback
                            // frames came before the first valid one. If arrivalNs would not move
                            // past that value, the base jumps 1 ms beyond it; otherwise the
                            // arrival time becomes the base.
                            lastEmittedTimestampNs + 1_000_000L  // at least 1ms greater
                        } else {
                            arrivalNs
                        }
                        // Setting the origin here makes this frame map exactly to the base.
                        metaOriginTimestampUs = timestampUs
                        candidateMapped = webRtcBaseNs
                        candidate = candidateMapped
                    } else {
                        val deltaUs = timestampUs - metaOriginTimestampUs
                        // Example: base 5_000_000_000 ns, origin 1_000_000 µs, timestamp 1_033_333
                        // µs gives 5_000_000_000 + 33_333_000 = 5_033_333_000 ns.
                        val candidateNs = webRtcBaseNs + (deltaUs * 1000L)
                        candidateMapped = candidateNs
                        // Fallback frames push lastEmittedTimestampNs forward 1 ms at a time,
                        // which can overtake the mapping. For example, with 5_033_333_000 emitted
                        // and then three fallbacks reaching 5_036_333_000, a valid 1_034_000 maps
                        // to 5_034_000_000. That is not above the last emitted value, so a new
                        // segment starts.
                        if (candidateNs <= lastEmittedTimestampNs) {
                            // Needs reanchor
                            fallback = true
                            reanchor = true
                            reanchorCount.incrementAndGet()
                            timestampFallbackCount.incrementAndGet()
                            // The new segment starts 1 ms after the last emitted value. Later
                            // frames are measured from this frame's timestamp, so the time added
                            // by earlier fallbacks is kept.
                            webRtcBaseNs = lastEmittedTimestampNs + 1_000_000L
                            candidate = webRtcBaseNs
                            metaOriginTimestampUs = timestampUs  // reset origin for new segment
                        } else {
                            candidate = candidateNs
                        }
                    }
                } else {
                    // Invalid meta: continue monotonically after the last emitted timestamp (or arrival)
                    fallback = true
                    // Only a positive timestamp that failed the ordering test counts as
                    // non-monotonic; zero or negative values count only as fallbacks.
                    if (timestampUs > 0L) {
                        timestampNonMonotonicCount.incrementAndGet()
                    }
                    timestampFallbackCount.incrementAndGet()
                    // Advances in fixed 1 ms steps, whatever the real frame rate. Arrival time is
                    // used only when nothing has been emitted yet.
                    candidate = if (lastEmittedTimestampNs > 0L) {
                        lastEmittedTimestampNs + 1_000_000L
                    } else {
                        arrivalNs
                    }
                    // Mapping the meta timestamp would have produced, for diagnostics only
                    candidateMapped = if (metaOriginTimestampUs >= 0L && webRtcBaseNs >= 0L) {
                        webRtcBaseNs + (timestampUs - metaOriginTimestampUs) * 1000L
                    } else {
                        -1L
                    }
                }

                // Updated on every path so the next call keeps the strictly increasing order.
                lastEmittedTimestampNs = candidate
                latestWebrtcTimestampNs = candidate

                // Log if fallback/reanchor (using capture values)
                if (fallback) {
                    // Measured against the last accepted timestamp, so it is zero or negative for
                    // duplicate or backward values, and 0 when none was accepted.
                    val deltaMetaUs = if (prevTimestampUs > 0L) timestampUs - prevTimestampUs else 0L
                    val logTag = if (reanchor) "[TIMESTAMP_REANCHOR]" else "[TIMESTAMP_FALLBACK]"
                    safeLogStatic("LiveCaptureCadenceTracker", "$logTag captureFrameId=$captureFrameId currentMetaTimestampUs=$timestampUs previousAcceptedMetaTimestampUs=$prevTimestampUs deltaMetaUs=$deltaMetaUs arrivalTimestampNs=$arrivalNs candidateMappedTimestampNs=$candidateMapped emittedTimestampNs=$candidate fallback=true reanchor=$reanchor")
                }

                // Register mapping for capture correlation
                try {
                    // Any failure here is swallowed, so correlation never changes the returned
                    // timestamp. Frames without an id register as 0.
                    FrameCorrelationTracker.registerCaptureFrame(
                        captureFrameId,
                        timestampUs,
                        arrivalNs,
                        candidate,
                        candidateMapped,
                        fallback,
                        reanchor
                    )
                } catch (ignored: Throwable) {
                }

                return candidate
            }
        }

        /**
         * Same median rule as StageMetrics, over the wearable-clock interval window.
         */
        fun getMetaMedianIntervalMs(): Double {
            synchronized(lock) {
                if (recentMetaIntervalsNs.isEmpty()) return 0.0
                val sorted = recentMetaIntervalsNs.sorted()
                val mid = sorted.size / 2
                return if (sorted.size % 2 == 0 && sorted.size > 1) {
                    (sorted[mid - 1] + sorted[mid]) / 2.0 / 1_000_000.0
                } else {
                    sorted[mid].toDouble() / 1_000_000.0
                }
            }
        }

        /**
         * Same median rule as StageMetrics, over the arrival interval window.
         */
        fun getArrivalMedianIntervalMs(): Double {
            synchronized(lock) {
                if (recentArrivalIntervalsNs.isEmpty()) return 0.0
                val sorted = recentArrivalIntervalsNs.sorted()
                val mid = sorted.size / 2
                return if (sorted.size % 2 == 0 && sorted.size > 1) {
                    (sorted[mid - 1] + sorted[mid]) / 2.0 / 1_000_000.0
                } else {
                    sorted[mid].toDouble() / 1_000_000.0
                }
            }
        }

        /**
         * Reads volatile fields without the lock, so the ticker never blocks recording.
         */
        fun formatPeriodicLog(elapsedSec: Double): String {
            val tSec = String.format("%.1f", elapsedSec)
            val metaTs = latestMetaTimestampUs
            val webTs = latestWebrtcTimestampNs
            val deltaMetaMs = String.format("%.2f", latestMetaTimestampDeltaMs)
            val deltaArrMs = String.format("%.2f", latestArrivalTimestampDeltaMs)
            return "[TIMESTAMP_CADENCE_1S] t=${tSec}s | metaTimestampUs=$metaTs | webrtcTimestampNs=$webTs | metaTimestampDeltaMs=$deltaMetaMs | arrivalTimestampDeltaMs=$deltaArrMs | timestampFallbackCount=${timestampFallbackCount.get()} | timestampNonMonotonicCount=${timestampNonMonotonicCount.get()}"
        }

        /**
         * Average fps divides the valid count by the span between the first and last wearable
         * timestamps. For example, 301 frames from 1_000_000 to 11_000_000 µs give 10 s, which is
         * 30.1 fps. Because frames rather than intervals are counted, it reads slightly above the
         * interval rate.
         */
        fun buildFinalSummary(): String {
            val sb = StringBuilder()
            sb.append("[LIVE_CADENCE_FINAL] ---------------- TIMESTAMP CADENCE COMPARISON ----------------\n")
            sb.append("[LIVE_CADENCE_FINAL] Meta timestamp (capture cadence):\n")
            val validCount = validMetaCount.get()
            // Zero when fewer than two distinct valid timestamps were seen, which also makes the
            // fps 0.
            val metaDurationSec = if (metaFirstTimestampUs > 0L && metaLastTimestampUs > metaFirstTimestampUs) (metaLastTimestampUs - metaFirstTimestampUs) / 1_000_000.0 else 0.0
            val metaAvgFps = if (metaDurationSec > 0.0) validCount / metaDurationSec else 0.0
            val metaMinMs = if (metaMinIntervalNs != Long.MAX_VALUE) metaMinIntervalNs / 1_000_000.0 else 0.0
            val metaMaxMs = metaMaxIntervalNs / 1_000_000.0
            val metaMedMs = getMetaMedianIntervalMs()
            val arrMinMs = if (arrivalMinIntervalNs != Long.MAX_VALUE) arrivalMinIntervalNs / 1_000_000.0 else 0.0
            val arrMaxMs = arrivalMaxIntervalNs / 1_000_000.0
            val arrMedMs = getArrivalMedianIntervalMs()
            sb.append("[LIVE_CADENCE_FINAL]   count: $validCount\n")
            sb.append("[LIVE_CADENCE_FINAL]   min interval: ${String.format("%.2f", metaMinMs)} ms\n")
            sb.append("[LIVE_CADENCE_FINAL]   max interval: ${String.format("%.2f", metaMaxMs)} ms\n")
            sb.append("[LIVE_CADENCE_FINAL]   median interval: ${String.format("%.2f", metaMedMs)} ms\n")
            sb.append("[LIVE_CADENCE_FINAL]   average derived fps: ${String.format("%.2f", metaAvgFps)}\n")
            sb.append("[LIVE_CADENCE_FINAL]   non-monotonic count: ${timestampNonMonotonicCount.get()}\n")
            sb.append("[LIVE_CADENCE_FINAL]   fallback count: ${timestampFallbackCount.get()}\n")
            sb.append("[LIVE_CADENCE_FINAL]   reanchor count: ${reanchorCount.get()}\n")
            sb.append("[LIVE_CADENCE_FINAL] Arrival timestamp (Android arrival cadence):\n")
            sb.append("[LIVE_CADENCE_FINAL]   min interval: ${String.format("%.2f", arrMinMs)} ms\n")
            sb.append("[LIVE_CADENCE_FINAL]   max interval: ${String.format("%.2f", arrMaxMs)} ms\n")
            sb.append("[LIVE_CADENCE_FINAL]   median interval: ${String.format("%.2f", arrMedMs)} ms\n")
            sb.append("[LIVE_CADENCE_FINAL] ==========================================================\n")
            return sb.toString()
        }
    }

    /**
     * Stage names start with a number and a dot, and the periodic log shortens them as
     * formatStageSummary shows.
     */
    val stage1DatCallback = StageMetrics(1, "1.DAT_CALLBACK")
    val stage2DatDecoded = StageMetrics(2, "2.DAT_DECODED")
    val stage3Preview = StageMetrics(3, "3.PREVIEW_ACCEPTED")
    val stage4WebRtcSubmitReq = StageMetrics(4, "4.WEBRTC_SUBMIT_REQ")
    val stage5WebRtcWritten = StageMetrics(5, "5.WEBRTC_WRITTEN")

    val senderStatsTracker = WebRtcSenderStatsTracker()
    val timestampTracker = WearableTimestampTracker()

    private var scheduledExecutor: ScheduledExecutorService? = null
    private var tickerFuture: ScheduledFuture<*>? = null
    @Volatile var sessionId: String? = null
    @Volatile var sessionStartTimeNs: Long = 0
    @Volatile private var publisherActive: Boolean = false
    @Volatile var publisherActiveTimeNs: Long = 0
    /**
     * Runs on the ticker thread just before each periodic log line.
     */
    var onPeriodicTick: (() -> Unit)? = null

    /**
     * Calls stop first, which cancels any earlier ticker and logs its final report. Counters are
     * then reset and the start time is stamped before scheduling, so the first tick after 1 s sees
     * only this session.
     */
    @Synchronized
    fun start(session: String) {
        stop()
        sessionId = session
        stage1DatCallback.reset()
        stage2DatDecoded.reset()
        stage3Preview.reset()
        stage4WebRtcSubmitReq.reset()
        stage5WebRtcWritten.reset()
        senderStatsTracker.reset()
        timestampTracker.reset()
        // Reset hardware encoder diagnostics (safe)
        try {
            // A failure here is ignored so it cannot prevent tracking from starting.
            HardwareVideoEncoderDiagnostics.resetDiagnostics()
        } catch (t: Throwable) {
        }
        publisherActive = false
        publisherActiveTimeNs = 0
        sessionStartTimeNs = currentMonotonicNs()

        safeLog("LIVE_CADENCE", "[LIVE_CADENCE] Tracking started for session: $session")

        scheduledExecutor = Executors.newSingleThreadScheduledExecutor()
        // Exceptions are caught inside the task because an uncaught one would stop
        // scheduleAtFixedRate from running any later tick.
        tickerFuture = scheduledExecutor?.scheduleAtFixedRate({
            try {
                onPeriodicTick?.invoke()
                logPeriodicSummary()
            } catch (t: Throwable) {
                safeLogErr("LIVE_CADENCE", "Periodic summary error", t)
            }
        }, 1000L, 1000L, TimeUnit.MILLISECONDS)
    }

    /**
     * publisherActiveTimeNs keeps the first activation of the session; deactivating leaves it
     * unchanged, and only start clears it.
     */
    fun setPublisherActive(active: Boolean) {
        publisherActive = active
        if (active && publisherActiveTimeNs == 0L) {
            publisherActiveTimeNs = currentMonotonicNs()
        }
    }

    private fun logPeriodicSummary() {
        val nowNs = currentMonotonicNs()
        val elapsedSec = (nowNs - sessionStartTimeNs) / 1_000_000_000.0

        // Writes snapshotCount, so the delta is the number of frames since the previous tick, and
        // any other caller would shrink the next delta.
        fun formatStageSummary(metrics: StageMetrics): String {
            val currentTotal = metrics.totalCount.get()
            val delta = currentTotal - metrics.snapshotCount
            metrics.snapshotCount = currentTotal

            val medianMs = metrics.getMedianIntervalMs()
            val droppedVal = metrics.droppedCount.get()

            val dropsStr = if (droppedVal > 0) " d=$droppedVal" else ""
            // Keeps the word between the dot and the first underscore: "1.DAT_CALLBACK" becomes
            // "DAT" and "4.WEBRTC_SUBMIT_REQ" becomes "WEBRTC".
            val name = metrics.stageName.substringAfter('.').substringBefore('_')

            return "$name: tot=$currentTotal(+$delta) med=${String.format("%.1f", medianMs)}ms$dropsStr"
        }

        val s1 = formatStageSummary(stage1DatCallback)
        val s2 = formatStageSummary(stage2DatDecoded)
        val s3 = formatStageSummary(stage3Preview)
        val s4 = formatStageSummary(stage4WebRtcSubmitReq)
        val s5 = formatStageSummary(stage5WebRtcWritten)

        val pubState = if (publisherActive) "PUB:ACTIVE" else "PUB:IDLE"

        safeLog("LIVE_CADENCE", "[LIVE_CADENCE_1S] t=${String.format("%.1f", elapsedSec)}s | $s1 | $s2 | $s3 | $s4 | $s5 | $pubState")
        // Periodic timestamp cadence log
        safeLog("LIVE_CADENCE", timestampTracker.formatPeriodicLog(elapsedSec))
        safeLog("LIVE_CADENCE", senderStatsTracker.formatPeriodicLog(elapsedSec))
    }

    /**
     * cancel(false) lets a running tick finish, and shutdown prevents new ones. It can be called
     * repeatedly, and each call builds and logs a report.
     */
    @Synchronized
    fun stop(): String {
        tickerFuture?.cancel(false)
        scheduledExecutor?.shutdown()
        scheduledExecutor = null
        tickerFuture = null

        val finalReport = buildFinalReport(currentMonotonicNs())
        safeLog("LIVE_CADENCE", finalReport)
        return finalReport
    }

    /**
     * Reads the counters without stopping or resetting anything, so it can also be called while
     * tracking runs.
     */
    fun buildFinalReport(stopNs: Long = currentMonotonicNs()): String {
        val sb = StringBuilder()
        sb.append("[LIVE_CADENCE_FINAL] ================= LIVE CADENCE SUMMARY =================\n")

        val elapsedSec = if (sessionStartTimeNs > 0) (stopNs - sessionStartTimeNs) / 1_000_000_000.0 else 0.0
        sb.append("[LIVE_CADENCE_FINAL] Session: $sessionId | Total Elapsed: ${String.format("%.2f", elapsedSec)}s\n")

        val allStages = listOf(
            stage1DatCallback,
            stage2DatDecoded,
            stage3Preview,
            stage4WebRtcSubmitReq,
            stage5WebRtcWritten
        )

        for (metrics in allStages) {
            val total = metrics.totalCount.get()
            // Uses the stage's own first-to-last frame span; 300 frames from 2.0 s to 12.0 s give
            // 10 s and 30.0 fps.
            val durationSec = if (metrics.firstFrameNs > 0 && metrics.lastFrameNs >= metrics.firstFrameNs) {
                (metrics.lastFrameNs - metrics.firstFrameNs) / 1_000_000_000.0
            } else 0.0

            // Falls back to the session elapsed time when the stage has no positive frame span,
            // and gives 0 when both are zero.
            val avgFps = if (durationSec > 0) total / durationSec else if (elapsedSec > 0) total / elapsedSec else 0.0
            val minIntMs = if (metrics.minIntervalNs != Long.MAX_VALUE) metrics.minIntervalNs / 1_000_000.0 else 0.0
            val maxIntMs = metrics.maxIntervalNs / 1_000_000.0
            val medIntMs = metrics.getMedianIntervalMs()
            val dropped = metrics.droppedCount.get()

            sb.append("[LIVE_CADENCE_FINAL] ${metrics.stageName}: count=$total, firstNs=${metrics.firstFrameNs}, lastNs=${metrics.lastFrameNs}, dur=${String.format("%.2f", durationSec)}s, avgFps=${String.format("%.2f", avgFps)}, minInt=${String.format("%.1f", minIntMs)}ms, maxInt=${String.format("%.1f", maxIntMs)}ms, medInt=${String.format("%.1f", medIntMs)}ms, drops=$dropped\n")
        }

        // Shows the current flag together with the time of the first activation in this session,
        // or 0 if it never became active.
        sb.append("[LIVE_CADENCE_FINAL] Publisher Active: $publisherActive (sinceNs=$publisherActiveTimeNs)\n")

        // Append WearableTimestampTracker final details
        sb.append(timestampTracker.buildFinalSummary())

        // Correlate DAT callback count with WebRTC written count
        sb.append(
            senderStatsTracker.buildFinalWebRtcSummary(
                stage1DatCallback.totalCount.get(),
                stage5WebRtcWritten.totalCount.get()
            ))

        // The string holds the stage lines, the timestamp comparison and the sender summary, built
        // from the DAT callback and WebRTC written counts.
        return sb.toString()
    }
}
