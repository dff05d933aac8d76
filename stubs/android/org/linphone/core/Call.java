// Stand-in for linphone-sdk (org.linphone.core), which is not served on Maven Central: only the
// members that the app calls, with the SDK's names and signatures. No SIP or audio is carried.
package org.linphone.core;

import androidx.annotation.NonNull;

/** An outgoing call; its core moves it through a SIP call's states. */
public class Call {
    public enum State { Idle, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Error, End, Released }

    private final Core core;
    private final Address remoteAddress;
    private State state = State.Idle;
    private boolean microphoneMuted;
    private final StringBuilder sentDtmfs = new StringBuilder();

    Call(Core core, Address remoteAddress) { this.core = core; this.remoteAddress = remoteAddress; }

    @NonNull
    public Core getCore() { return core; }

    @NonNull
    public Address getRemoteAddress() { return remoteAddress; }

    public State getState() { return state; }

    void setState(State state) { this.state = state; }

    public boolean getMicrophoneMuted() { return microphoneMuted; }

    public void setMicrophoneMuted(boolean muted) { microphoneMuted = muted; }

    /** End is reported at once, Released afterwards on the core's thread; 0 on success, -1 if already over. */
    public int terminate() {
        if (state == State.End || state == State.Released || state == State.Error) return -1;
        core.setCallState(this, State.End, "Call terminated");
        core.post(() -> core.setCallState(this, State.Released, "Call released"));
        return 0;
    }

    /** Records the digit (0-9, *, #, A-D) if the call is connected; 0 on success, -1 otherwise. */
    public int sendDtmf(char dtmf) {
        if (state != State.Connected && state != State.StreamsRunning) return -1;
        if ("0123456789*#ABCD".indexOf(Character.toUpperCase(dtmf)) < 0) return -1;
        sentDtmfs.append(Character.toUpperCase(dtmf));
        return 0;
    }

    /** Stand-in only, not in linphone-sdk: the DTMF digits sent on this call so far, in order. */
    @NonNull
    public String getSentDtmfs() { return sentDtmfs.toString(); }
}
