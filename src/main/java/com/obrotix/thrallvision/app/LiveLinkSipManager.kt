/*
 * Keeps one Linphone Core and at most one tracked SIP call for the LiveLink voice channel, and
 * steers Android audio between Bluetooth and the speakerphone. Every entry that dials calls init
 * first. init builds the core once and records the application context that restoreAudioMode needs
 * later. startLiveLink and initSip pick an audio route and then pass a room or URI to dialNumber,
 * which replaces any other active call and stores the new one in currentCall. The core listener
 * clears currentCall when that call ends and forwards every state change to callStateCallback. The
 * mute helpers change both the call's mute flag and the core microphone so the two stay in step.
 */
package com.obrotix.thrallvision.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory

object LiveLinkSipManager {
    private const val TAG = "LiveLinkSipManager"
    /**
     * Null until init succeeds; the route and mute helpers skip their Linphone steps while it is
     * null.
     */
    private var core: Core? = null
    private var appContext: Context? = null

    /**
     * Set by dialNumber, and cleared by dropLiveLink and by the listener when this same call ends;
     * isCallActive and the mute helpers read it.
     */
    internal var currentCall: Call? = null
    /**
     * Receives every call state change from the core listener, with a null state passed on as
     * Idle.
     */
    var callStateCallback: ((Call.State, String) -> Unit)? = null

    private fun init(context: Context) {
        // The context is stored on every call, before the early return, so restoreAudioMode has it
        // even when the core already exists.
        appContext = context.applicationContext
        // The core is built only once; if building throws, core stays null and the next call tries
        // again.
        if (core != null) return
        try {
            val f = Factory.instance()
            f.setDebugMode(true, "LiveLinkSipManager")
            val c = f.createCore(null, null, context.applicationContext)
            c.setEchoCancellationEnabled(true)
            c.setEchoLimiterEnabled(true)
            c.setAdaptiveRateControlEnabled(true)
            c.addListener(object : CoreListenerStub() {
                override fun onCallStateChanged(
                    c: Core,
                    call: Call,
                    state: Call.State?,
                    message: String
                ) {
                    if (state == Call.State.Released || state == Call.State.End || state == Call.State.Error) {
                        // Only the tracked call is cleared, so an old call that ends after a new
                        // one was dialed leaves the new one in place.
                        if (currentCall == call) {
                            currentCall = null
                        }
                    }
                    callStateCallback?.invoke(state ?: Call.State.Idle, message)
                }
            })
            c.start()
            // Assigned only after start returns, so a start that throws leaves core null.
            core = c
            Log.d(TAG, "Linphone Core initialized successfully with Echo Cancellation enabled.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Linphone Core: ${e.message}")
        }
    }

    fun startLiveLink(context: Context, conferenceRoom: String = "9001", preferBluetooth: Boolean = true) {
        // Runs before routing so the route helpers can also set the core's audio devices.
        init(context)
        if (preferBluetooth) {
            routeAudioToBluetooth(context)
        } else {
            routeAudioToSpeaker(context)
        }

        // Blank input falls back to 9001, and names that already start with talk_ are kept whole,
        // with no cap.
        val destRoom = when {
            conferenceRoom.isBlank() -> "9001"
            conferenceRoom.trim().startsWith("talk_") -> conferenceRoom.trim()
            else -> {
                // Room names that aren't numeric extensions are normalized, prefixed with "talk_"
                // and capped at 16 characters
                val cleanName = conferenceRoom.trim()
                // Extensions 3000-3999 and 9001 pass unchanged; e.g. "Conference-Room-Alpha"
                // becomes "conferenceroomalpha", then "talk_conferenceroomalpha", which is cut to
                // "talk_conferencer".
                if (cleanName.matches(Regex("^(3\\d{3}|9001)$"))) {
                    cleanName
                } else {
                    val clean = cleanName.replace("-", "").lowercase()
                    val prefixed = "talk_$clean"
                    prefixed.take(16)
                }
            }
        }
        dialNumber(context, destRoom)
    }

    /**
     * Dials a full SIP URI (the Watch'er's LiveLink) on the speakerphone, with the microphone on.
     */
    fun initSip(context: Context, sipUri: String) {
        init(context)
        routeAudioToSpeaker(context)
        // The microphone is switched on here because the mute helpers may have left it disabled on
        // the core.
        core?.isMicEnabled = true
        dialNumber(context, sipUri)
    }

    fun forceMuteMicrophone() = forceMute()

    fun routeAudioToBluetooth(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        Log.d(TAG, "Routing audio to Bluetooth SCO (Glasses/Headset)...")

        try {
            // Communication mode comes first so that the speaker and SCO flags below act on
            // voice-call audio.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = false

            // Force start Bluetooth SCO connection for classic/SCO headsets immediately
            @Suppress("DEPRECATION")
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
            Log.d(TAG, "Bluetooth SCO explicitly forced.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to force Bluetooth SCO: ${e.message}")
        }

        // On Android 12 and later the communication device is also chosen explicitly; the first
        // SCO, A2DP or BLE headset in the list wins, and if none is listed the device stays as it
        // was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ (API 31) explicit routing with Bluetooth preference
            val devices = audioManager.availableCommunicationDevices
            val bluetoothDevice = devices.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            }
            bluetoothDevice?.let {
                audioManager.setCommunicationDevice(it)
                Log.d(TAG, "Set API 31+ communication device to: ${it.productName}")
            }
        }

        // When a core exists, the first Linphone Bluetooth or Headset device takes both input and
        // output; otherwise Linphone keeps its current devices.
        core?.let { c ->
            val linphoneDevice = c.audioDevices.firstOrNull {
                it.type == AudioDevice.Type.Bluetooth || it.type == AudioDevice.Type.Headset
            }
            linphoneDevice?.let {
                Log.d(TAG, "Forcing Linphone Core audio device to: ${it.deviceName}")
                c.outputAudioDevice = it
                c.inputAudioDevice = it
            }
        }
    }

    fun routeAudioToSpeaker(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        Log.d(TAG, "Routing audio to Speakerphone for Watch'er...")

        try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            // SCO is stopped only when it is on and is left alone otherwise.
            if (audioManager.isBluetoothScoOn) {
                @Suppress("DEPRECATION")
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
            }
            audioManager.isSpeakerphoneOn = true
            Log.d(TAG, "Speakerphone explicitly enabled.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to route to speakerphone: ${e.message}")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            val speakerDevice = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            speakerDevice?.let {
                audioManager.setCommunicationDevice(it)
                Log.d(TAG, "Set API 31+ communication device to Speaker: ${it.productName}")
            }
        }

        // Output and input are chosen separately here: the first Speaker device for output and the
        // first Microphone device for input, each left unchanged if absent.
        core?.let { c ->
            val speakerAudioDevice = c.audioDevices.firstOrNull { it.type == AudioDevice.Type.Speaker }
            speakerAudioDevice?.let {
                Log.d(TAG, "Forcing Linphone Core audio device to Speaker: ${it.deviceName}")
                c.outputAudioDevice = it
            }
            val micAudioDevice = c.audioDevices.firstOrNull { it.type == AudioDevice.Type.Microphone }
            micAudioDevice?.let {
                Log.d(TAG, "Forcing Linphone Core input audio device to Microphone: ${it.deviceName}")
                c.inputAudioDevice = it
            }
        }
    }

    /**
     * Dials a bare extension or room name on the default server, or dials a full sip: URI as
     * given.
     */
    fun dialNumber(context: Context, number: String) {
        init(context)
        val c = core ?: run {
            Log.e(TAG, "Cannot start LiveLink: Core is null.")
            return
        }

        if (isCallActive()) {
            val activeUri = currentCall?.remoteAddress?.asStringUriOnly() ?: ""
            if (activeUri.contains(number, ignoreCase = true)) {
                Log.d(TAG, "LiveLink SIP call to $number is already active/in-progress; skipping duplicate invite.")
                return
            }
            Log.w(TAG, "Dropping existing LiveLink call before dialing new room: $number")
            // The audio route chosen for the new call stays.
            dropLiveLink(restoreAudio = false)
        }

        try {
            val uri = if (number.startsWith("sip:")) number else "sip:$number@thrallfone.net:5055"
            val address = c.createAddress(uri) ?: run {
                Log.e(TAG, "Failed to create SIP address for $uri.")
                return
            }

            val params = c.createCallParams(null) ?: run {
                Log.e(TAG, "Failed to create SIP call params.")
                return
            }

            params.isAudioEnabled = true
            params.isVideoEnabled = false

            // Storing the call lets later dials detect duplicates and lets the mute, DTMF and drop
            // helpers act on it.
            currentCall = c.inviteAddressWithParams(address, params)
            Log.d(TAG, "LiveLink SIP Call initiated to $uri.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initiate LiveLink SIP call: ${e.message}")
        }
    }

    fun isCallActive(): Boolean {
        // No tracked call means not active; any state other than End, Released and Error counts as
        // active.
        val call = currentCall ?: return false
        val state = call.state
        return state != Call.State.End && state != Call.State.Released && state != Call.State.Error
    }

    fun isMuted(): Boolean {
        // With no call this reports unmuted.
        return currentCall?.microphoneMuted ?: false
    }

    fun setMuted(muted: Boolean) {
        // The core microphone is set even when there is no call, so muting before dialing keeps
        // the core mic off until something enables it again.
        currentCall?.let {
            it.microphoneMuted = muted
            Log.d(TAG, "LiveLink mic muted set to: $muted")
        }
        // Also disable the Linphone Core microphone while muted
        core?.let {
            it.isMicEnabled = !muted
        }
    }

    fun toggleMute(): Boolean {
        // With no call it returns false and changes neither the call nor the core microphone.
        val call = currentCall ?: run {
            Log.w(TAG, "Cannot toggle mute: No active LiveLink call.")
            return false
        }
        // The new state comes from the call's own flag and not from the core microphone; e.g. a
        // call muted true becomes false, and the core mic is enabled.
        val newMuteState = !call.microphoneMuted
        call.microphoneMuted = newMuteState
        
        // Keep the Linphone Core microphone in step with the call's mute state
        core?.let {
            it.isMicEnabled = !newMuteState
        }
        
        Log.d(TAG, "LiveLink mic muted changed to: $newMuteState")
        return newMuteState
    }

    /**
     * Unlike toggleMute, this also disables the core microphone when no call exists.
     */
    fun forceMute() {
        currentCall?.let {
            it.microphoneMuted = true
        }
        // Also disable the Linphone Core microphone
        core?.let {
            it.isMicEnabled = false
        }
        Log.d(TAG, "LiveLink mic force muted.")
    }

    fun restoreAudioMode() {
        // Does nothing until init has stored a context.
        appContext?.let { context ->
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (am.isBluetoothScoOn) {
                    @Suppress("DEPRECATION")
                    am.stopBluetoothSco()
                    am.isBluetoothScoOn = false
                }
                // SCO and speakerphone are turned off before the mode returns to normal, and on
                // Android 12+ any communication device set by the route helpers is cleared.
                am.isSpeakerphoneOn = false
                am.mode = AudioManager.MODE_NORMAL
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice()
                }
                Log.d(TAG, "Audio routing restored to normal mode.")
            } catch (e: Exception) {
                Log.e(TAG, "Error restoring audio mode: ${e.message}")
            }
        }
    }

    /**
     * Terminates the tracked call and forgets it; restoring the audio route is optional.
     */
    fun dropLiveLink(restoreAudio: Boolean = true) {
        try {
            currentCall?.terminate()
            Log.d(TAG, "LiveLink SIP call terminated.")
        } catch (e: Exception) {
            Log.e(TAG, "Error terminating call: ${e.message}")
        } finally {
            // currentCall is cleared even when terminate throws, so isCallActive reports false
            // afterward.
            currentCall = null
        }
        if (restoreAudio) restoreAudioMode()
    }

    fun sendDtmf(dtmf: Char) {
        try {
            // With no current call nothing is sent.
            currentCall?.sendDtmf(dtmf)
            Log.d(TAG, "Sent DTMF: $dtmf")
        } catch (e: Exception) {
            Log.e(TAG, "Error sending DTMF: ${e.message}")
        }
    }
}
