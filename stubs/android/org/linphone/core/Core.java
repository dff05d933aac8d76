// Stand-in for linphone-sdk (org.linphone.core), which is not served on Maven Central: only the
// members that the app calls, with the SDK's names and signatures. No SIP or audio is carried.
package org.linphone.core;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * A core runs on the thread (looper) that created it, or the main looper. An invite reports
 * OutgoingInit and OutgoingProgress at once, then OutgoingRinging, Connected and StreamsRunning
 * one by one as posted tasks on the core's looper (the far end always answers).
 * Audio devices: Earpiece, Speaker and Microphone, plus Bluetooth/Headset devices that the
 * context's AudioManager lists (getDevices or, API 31+, availableCommunicationDevices).
 */
public class Core {
    private static final Pattern SIP_URI = Pattern.compile("^sips?:([^@\\s]+@)?[A-Za-z0-9.-]+(:\\d{1,5})?(;\\S*)?$");
    private static final Call.State[] ANSWER = {Call.State.OutgoingRinging, Call.State.Connected, Call.State.StreamsRunning};
    private static final String[] ANSWER_MESSAGES = {"Remote ringing", "Connected", "Streams running"};

    private final Context context;
    private final Handler handler;
    private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, AudioDevice> devices = new LinkedHashMap<>();
    private AudioDevice inputAudioDevice;
    private AudioDevice outputAudioDevice;
    private boolean micEnabled = true;
    private boolean started;

    Core(@Nullable Object systemContext) {
        context = systemContext instanceof Context ? ((Context) systemContext).getApplicationContext() : null;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        refreshDevices();
        outputAudioDevice = devices.get("Earpiece");
        inputAudioDevice = devices.get("Microphone");
    }

    public void setEchoCancellationEnabled(boolean enabled) {}

    public void setEchoLimiterEnabled(boolean enabled) {}

    public void setAdaptiveRateControlEnabled(boolean enabled) {}

    public void addListener(@NonNull CoreListener listener) { listeners.add(listener); }

    public int start() { started = true; return 0; }

    public boolean isMicEnabled() { return micEnabled; }

    public void setMicEnabled(boolean enabled) { micEnabled = enabled; }

    @NonNull
    public AudioDevice[] getAudioDevices() {
        refreshDevices();
        return devices.values().toArray(new AudioDevice[0]);
    }

    @Nullable
    public AudioDevice getInputAudioDevice() { return inputAudioDevice; }

    public void setInputAudioDevice(@Nullable AudioDevice device) { inputAudioDevice = device; }

    @Nullable
    public AudioDevice getOutputAudioDevice() { return outputAudioDevice; }

    public void setOutputAudioDevice(@Nullable AudioDevice device) { outputAudioDevice = device; }

    /** Null unless the text is a sip:/sips: URI. */
    @Nullable
    public Address createAddress(@NonNull String address) {
        return SIP_URI.matcher(address.trim()).matches() ? new Address(address.trim()) : null;
    }

    @Nullable
    public CallParams createCallParams(@Nullable Call call) { return new CallParams(); }

    /** Null if the core has not been started. */
    @Nullable
    public Call inviteAddressWithParams(@NonNull Address address, @NonNull CallParams params) {
        if (!started) return null;
        Call call = new Call(this, address);
        setCallState(call, Call.State.OutgoingInit, "Starting outgoing call");
        setCallState(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        answer(call, 0);
        return call;
    }

    private void answer(Call call, int step) {
        post(() -> {
            // A call terminated meanwhile goes no further.
            if (call.getState() != (step == 0 ? Call.State.OutgoingProgress : ANSWER[step - 1])) return;
            setCallState(call, ANSWER[step], ANSWER_MESSAGES[step]);
            if (step + 1 < ANSWER.length) answer(call, step + 1);
        });
    }

    void post(Runnable task) { handler.post(task); }

    void setCallState(Call call, Call.State state, String message) {
        call.setState(state);
        for (CoreListener l : listeners) l.onCallStateChanged(this, call, state, message);
    }

    private void refreshDevices() {
        Map<String, AudioDevice> now = new LinkedHashMap<>();
        keep(now, "Earpiece", AudioDevice.Type.Earpiece);
        keep(now, "Speaker", AudioDevice.Type.Speaker);
        keep(now, "Microphone", AudioDevice.Type.Microphone);
        AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            List<AudioDeviceInfo> infos = new ArrayList<>(Arrays.asList(am.getDevices(AudioManager.GET_DEVICES_ALL)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) infos.addAll(am.getAvailableCommunicationDevices());
            for (AudioDeviceInfo info : infos) {
                int t = info.getType();
                AudioDevice.Type type = t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLE_HEADSET
                        ? AudioDevice.Type.Bluetooth
                        : t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_USB_HEADSET
                        ? AudioDevice.Type.Headset : null;
                if (type == null) continue;
                CharSequence product = info.getProductName();
                keep(now, product == null || product.length() == 0 ? type.name() : product.toString(), type);
            }
        }
        devices.clear();
        devices.putAll(now);
    }

    /** Keeps the same AudioDevice object for a device that is still present. */
    private void keep(Map<String, AudioDevice> now, String name, AudioDevice.Type type) {
        AudioDevice d = devices.get(name);
        now.put(name, d != null && d.getType() == type ? d : new AudioDevice(name, type));
    }
}
