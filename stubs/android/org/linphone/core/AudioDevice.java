// Stand-in for linphone-sdk (org.linphone.core), which is not served on Maven Central: only the
// members that the app calls, with the SDK's names and signatures. No SIP or audio is carried.
package org.linphone.core;

import androidx.annotation.NonNull;

public class AudioDevice {
    public enum Type { Unknown, Microphone, Earpiece, Speaker, Bluetooth, Headset }

    private final String deviceName;
    private final Type type;

    AudioDevice(String deviceName, Type type) { this.deviceName = deviceName; this.type = type; }

    @NonNull
    public String getDeviceName() { return deviceName; }

    @NonNull
    public Type getType() { return type; }

    @Override
    public String toString() { return type + ":" + deviceName; }
}
