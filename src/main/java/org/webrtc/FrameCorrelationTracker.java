package org.webrtc;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Frame-chain tracker for correlating frames across the capture -> adapter -> encoder pipeline.
 * Uses {@code captureTimeNs} as the primary correlation key. {@code captureFrameId} is carried as
 * supplementary metadata.
 *
 * <p>Records which frames were passed or dropped by the frame rate adapter, which were requested,
 * accepted, dropped or output by the encoder, and detects native stream gaps (frames that passed
 * the adapter but never reached the encoder).
 *
 * <p>Thread safety: Uses ConcurrentHashMap and atomic operations for thread safety.
 */
public class FrameCorrelationTracker {
  private static final String TAG = "FrameCorrelationTracker";

  // Lookup tables keyed by captureTimeNs (primary) and captureFrameId (supplementary)
  private static final int MAX_HISTORY = 4096;

  private static final ConcurrentHashMap<Long, FrameRecord> sRecordsByCaptureTimeNs =
      new ConcurrentHashMap<>(MAX_HISTORY);
  private static final ConcurrentHashMap<Long, FrameRecord> sRecordsByCaptureFrameId =
      new ConcurrentHashMap<>(MAX_HISTORY);

  // Gap tracking by captureTimeNs
  private static final ConcurrentLinkedQueue<Long> sPassedCaptureTimeQueue =
      new ConcurrentLinkedQueue<>();
  /**
   * Zero means no frame has passed yet, and reset returns it to zero.
   */
  private static final AtomicLong sLastPassedCaptureTimeNs = new AtomicLong(0);
  private static final AtomicLong sLastDispatchedCaptureTimeNs = new AtomicLong(0);
  private static final AtomicLong sNativeStreamGapCount = new AtomicLong(0);

  /**
   * Identifiers are fixed at construction. Stage fields are volatile because different pipeline
   * stages write them from other threads. A value of -1 or false means the stage was not reached.
   */
  public static class FrameRecord {
    // Identifiers
    public final long captureFrameId; // supplementary metadata, indexed only if > 0
    public final long metaTimestampUs; // metadata timestamp
    public final long arrivalNs; // when the frame arrived
    public final long captureTimeNs; // PRIMARY KEY — universal correlation ID
    public final long candidateNs; // candidate timestamp

    // Arbitration metadata
    public final boolean isFallback;
    public final boolean isReanchor;

    // Stage chain — set at each stage, null/-1 means "not yet reached" or "not applicable"
    public volatile long offeredIndex = -1; // adapter offered-frame ordinal
    public volatile boolean passedAdapter = false;
    public volatile boolean droppedByAdapter = false;

    // Updated at encoder request stage
    public volatile long encoderRequestIndex = -1;

    // Updated at encoder accept/drop stage
    public volatile boolean acceptedByEncoder = false;
    public volatile boolean droppedByEncoder = false;
    public volatile String encoderDropReason = null;

    // Updated at encoder output stage
    public volatile long encodedOutputIndex = -1;

    public FrameRecord(
        long captureFrameId,
        long metaTimestampUs,
        long arrivalNs,
        long captureTimeNs,
        long candidateNs,
        boolean isFallback,
        boolean isReanchor) {
      this.captureFrameId = captureFrameId;
      this.metaTimestampUs = metaTimestampUs;
      this.arrivalNs = arrivalNs;
      this.captureTimeNs = captureTimeNs;
      this.candidateNs = candidateNs;
      this.isFallback = isFallback;
      this.isReanchor = isReanchor;
    }
  }

  /** Clears all dispatch history to start fresh. */
  public static void reset() {
    // Clears the tables and queue and zeroes the counters, so gap numbering restarts from 1.
    sRecordsByCaptureTimeNs.clear();
    sRecordsByCaptureFrameId.clear();
    sPassedCaptureTimeQueue.clear();
    sLastPassedCaptureTimeNs.set(0);
    sLastDispatchedCaptureTimeNs.set(0);
    sNativeStreamGapCount.set(0);
  }

  // --- Registration & Queries ---

  public static FrameRecord registerCaptureFrame(
      long captureFrameId,
      long metaTimestampUs,
      long arrivalNs,
      long captureTimeNs,
      long candidateNs,
      boolean isFallback,
      boolean isReanchor) {
    FrameRecord record =
        new FrameRecord(
            captureFrameId,
            metaTimestampUs,
            arrivalNs,
            captureTimeNs,
            candidateNs,
            isFallback,
            isReanchor);
    // Clearing both tables at once means every earlier frame is forgotten. Later stage calls for
    // those frames find no record and do nothing.
    if (sRecordsByCaptureTimeNs.size() >= MAX_HISTORY) {
      // Clear the tables entirely to prevent unbounded growth.
      sRecordsByCaptureTimeNs.clear();
      sRecordsByCaptureFrameId.clear();
    }
    // A repeated captureTimeNs replaces the earlier record here. The frame-id table may still
    // point at the older record.
    sRecordsByCaptureTimeNs.put(captureTimeNs, record);
    // Ids of zero or below are not indexed, so encoder accept and drop calls are never recorded
    // for those frames.
    if (captureFrameId > 0) {
      sRecordsByCaptureFrameId.put(captureFrameId, record);
    }
    return record;
  }

  public static FrameRecord lookupByCaptureTimeNs(long captureTimeNs) {
    return sRecordsByCaptureTimeNs.get(captureTimeNs);
  }

  public static FrameRecord lookupByCaptureFrameId(long captureFrameId) {
    return sRecordsByCaptureFrameId.get(captureFrameId);
  }

  // --- Adapter stage ---

  /**
   * Records that the frame rate adapter dropped a frame.
   *
   * @param captureFrameId supplementary frame id
   * @param offeredIndex the ordinal adapter offer index
   * @param captureTimeNs the universal correlation key
   * @param isFallback whether this was a fallback candidate
   */
  public static void recordAdapterDrop(
      long captureFrameId, long offeredIndex, long captureTimeNs, boolean isFallback) {
    // Unlike a pass, a drop is not queued, so it never counts toward gap detection. Without a
    // record it leaves no trace.
    FrameRecord record = lookupByCaptureTimeNs(captureTimeNs);
    if (record != null) {
      record.offeredIndex = offeredIndex;
      record.droppedByAdapter = true;
    }
  }

  /**
   * Records that the frame rate adapter passed a frame to the output.
   *
   * @param captureFrameId supplementary frame id
   * @param offeredIndex the ordinal adapter offer index
   * @param captureTimeNs the universal correlation key
   */
  public static void recordAdapterPass(
      long captureFrameId, long offeredIndex, long captureTimeNs) {
    FrameRecord record = lookupByCaptureTimeNs(captureTimeNs);
    if (record != null) {
      record.offeredIndex = offeredIndex;
      record.passedAdapter = true;
    }
    // Queued even when no record exists, so gaps are still detected for unregistered frames. Their
    // log line then shows -1 as the frame id.
    sLastPassedCaptureTimeNs.set(captureTimeNs);
    sPassedCaptureTimeQueue.offer(captureTimeNs);
  }

  // --- Encoder stage ---

  /**
   * Records that a frame arrived at the encoder. Updates lastDispatchedCaptureTimeNs and detects
   * gaps.
   *
   * @param captureFrameId supplementary frame id
   * @param encoderRequestIndex the encoder request index
   * @param captureTimeNs the universal correlation key
   */
  public static void recordEncoderRequest(
      long captureFrameId, long encoderRequestIndex, long captureTimeNs) {
    FrameRecord record = lookupByCaptureTimeNs(captureTimeNs);
    if (record != null) {
      record.encoderRequestIndex = encoderRequestIndex;
    }
    sLastDispatchedCaptureTimeNs.set(captureTimeNs);

    // Gap detection: skip captureTimeNs that should have reached encoder but didn't
    while (!sPassedCaptureTimeQueue.isEmpty()) {
      Long oldest = sPassedCaptureTimeQueue.peek();
      if (oldest != null && oldest < captureTimeNs) {
        sPassedCaptureTimeQueue.poll();
        long gap = sNativeStreamGapCount.incrementAndGet();
        FrameRecord skipped = lookupByCaptureTimeNs(oldest);
        Log.w(
            TAG,
            "[NATIVE_STREAM_GAP] gapIndex="
                + gap
                + " skippedCaptureFrameId="
                + (skipped != null ? skipped.captureFrameId : -1)
                + " skippedTimestampNs="
                + oldest
                + " currentReqId="
                + encoderRequestIndex
                + " currentCaptureFrameId="
                + captureFrameId
                + " currentTimestampNs="
                + captureTimeNs);
      } else {
        // oldest == captureTimeNs: remove it; either way stop
        if (oldest != null && oldest == captureTimeNs) {
          sPassedCaptureTimeQueue.poll();
        }
        break;
      }
    }
  }

  /**
   * Records that the encoder accepted a frame for encoding.
   *
   * @param captureFrameId supplementary frame id
   * @param captureTimeNs the universal correlation key
   */
  public static void recordEncoderAccept(long captureFrameId, long captureTimeNs) {
    // Looked up by frame id rather than captureTimeNs, so the frame must have been registered with
    // a positive id.
    FrameRecord record = captureFrameId > 0 ? lookupByCaptureFrameId(captureFrameId) : null;
    if (record != null) {
      record.acceptedByEncoder = true;
    }
  }

  /**
   * Records that the encoder dropped a frame instead of queuing it.
   *
   * @param captureFrameId supplementary frame id
   * @param captureTimeNs the universal correlation key
   * @param reason drop reason
   */
  public static void recordEncoderDrop(long captureFrameId, long captureTimeNs, String reason) {
    FrameRecord record = captureFrameId > 0 ? lookupByCaptureFrameId(captureFrameId) : null;
    if (record != null) {
      record.droppedByEncoder = true;
      record.encoderDropReason = reason;
    }
  }

  /**
   * Records that the encoder produced encoded output.
   *
   * @param captureFrameId supplementary frame id
   * @param encodedFrameIndex the encoded output index
   * @param captureTimeNs the universal correlation key
   */
  public static void recordEncoderOutput(
      long captureFrameId, long encodedFrameIndex, long captureTimeNs) {
    // Looked up by captureTimeNs only
    FrameRecord record = lookupByCaptureTimeNs(captureTimeNs);
    if (record != null) {
      record.encodedOutputIndex = encodedFrameIndex;
    }
  }

  // --- Queries ---

  public static long getNativeStreamGapCount() {
    return sNativeStreamGapCount.get();
  }
}
