/*
 * Lets the user scrub through activity.frameHistory with the seek bar. A drag switches playback to
 * SEEKING, maps the progress percentage to a history index, renders that frame and refreshes the
 * playback controls. Start and stop tracking do nothing.
 */
package com.obrotix.thrallvision.app

import android.widget.SeekBar

class FrameHistorySeekListener(
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress set from code (fromUser false) is ignored, so moving the bar programmatically
        // does not seek.
        if (fromUser) {
            synchronized(activity.frameHistory) {
                if (activity.frameHistory.isNotEmpty()) {
                    activity.currentPlaybackMode = MainActivity.PlaybackMode.SEEKING
                    // Map seek bar percentage to a specific frame history pointer
                    val targetPointer = (progress * (activity.frameHistory.size - 1) / 100)
                        .coerceIn(0, activity.frameHistory.size - 1)
                    activity.playbackHistoryPointer = targetPointer
                    // Render the requested historical frame to the visual feed
                    val targetFrame = activity.frameHistory[targetPointer]
                    activity.renderFrameBytes(targetFrame.frameBytes)
                    activity.updatePlaybackUIControls()
                }
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
