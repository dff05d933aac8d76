// Stand-in for linphone-sdk (org.linphone.core), which is not served on Maven Central: only the
// members that the app calls, with the SDK's names and signatures. No SIP or audio is carried.
package org.linphone.core;

public class CallParams {
    private boolean audioEnabled = true;
    private boolean videoEnabled = false;

    CallParams() {}

    public boolean isAudioEnabled() { return audioEnabled; }
    public void setAudioEnabled(boolean enabled) { audioEnabled = enabled; }
    public boolean isVideoEnabled() { return videoEnabled; }
    public void setVideoEnabled(boolean enabled) { videoEnabled = enabled; }
}
