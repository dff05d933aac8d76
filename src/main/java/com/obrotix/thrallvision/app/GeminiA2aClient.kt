/*
 * Streams a two-way voice session over a WebSocket. connect() sets up phone audio routing and
 * opens the socket. The listener's onOpen starts 24 kHz playback, and setupComplete starts 16 kHz
 * microphone capture, which is sent as base64 JSON chunks. A mic gate (canSendMicAudio) decides
 * when caller audio may go out. It opens after the model finishes a turn or after its audio has
 * drained. It closes once an RMS-based detector decides the caller has stopped talking, which
 * sends audioStreamEnd. Model audio, tool calls and control messages arrive in onMessage, and tool
 * results go back through sendToolResponse. Every close path ends in teardownAudioPipeline, which
 * runs at most once per connect() and releases the audio, socket and routing state.
 */
package com.obrotix.thrallvision.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * onToolCallWithResponse, when set, takes over all tool dispatch and also receives server
 * handoffs. Otherwise tool calls are flattened to strings for onToolCall and acknowledged
 * automatically. A null idleStandbyTimeoutMs turns the idle-silence prompt off. standbyOnSilence
 * sends that timer to scheduleIdleStandbyCheck instead of the inline wait.
 */
class GeminiA2aClient(
    private val context: Context,
    internal val onLog: (String) -> Unit,
    internal val onStateChanged: (String) -> Unit,
    private val onToolCall: (String) -> Unit = {},
    internal val onTeardownComplete: (() -> Unit)? = null,
    private val onUsageMetadata: (String) -> Unit = {},
    private val idleStandbyTimeoutMs: Long? = 30_000L,
    private val onToolCallWithResponse: ((name: String, id: String, args: JSONObject?, respond: (success: Boolean, statusMessage: String) -> Unit) -> Unit)? = null,
    private val standbyOnSilence: Boolean = false
) {
    private var client: OkHttpClient? = null
    // Both references are set by connect() and cleared by teardown. active() treats a null
    // webSocket as the signal to stop the recording loop.
    private var webSocket: WebSocket? = null
    // Set only after the AudioTrack and player loop exist. The player loop writes nothing while
    // this is false, so teardown clearing it stops playback writes at once.
    private var isPlaying = false
    private var isRecording = false
    var isConnected = false
        private set
    private var sendCount = 0
    private var hasReceivedSetupComplete = false
    private var pendingTextPrompt: String? = null
    // The uplink gate. sendAudioToGemini drops every chunk while this is false. It starts false at
    // setupComplete, and is opened by turnComplete or the post-playback timer. It is closed again
    // by end-of-speech, idle standby, graceful disconnect and teardown.
    internal var canSendMicAudio = false
    // Becomes true only after the RMS threshold is met three times within 250 ms. From then on it
    // drives end-of-speech detection and blocks idle standby.
    internal var callerSpeechObserved = false
    // Ensures only one audioStreamEnd is sent per caller turn. It is reset whenever the mic gate
    // reopens.
    private var inputStreamEndSent = false
    private var hasLoggedSendException = false
    // Per-turn uplink counters, only used in the turn-summary log. They are zeroed each time the
    // mic reopens, so a summary covers one caller turn.
    private var turnWebSocketNull = 0
    private var turnChunksProduced = 0
    private var turnChunksGated = 0
    private var turnChunksAttempted = 0
    private var turnChunksAccepted = 0
    private var turnChunksRejected = 0
    private var turnBytesAttempted = 0
    private var turnBytesAccepted = 0
    private var turnEndAccepted = false
    private var turnGatedReason = ""
    // Timestamp of the first loud chunk in the confirming window, not of the confirmation itself.
    // The six-second turn cap is measured from here.
    private var callerSpeechStartedAtMs = 0L
    private var lastCallerSpeechAtMs = 0L
    // Start of the current 250 ms window in which loud chunks are counted toward confirming
    // speech. Zero means no window is open.
    private var callerSpeechCandidateWindowStartedAtMs = 0L
    private var callerSpeechCandidateHits = 0
    // RMS is on signed 16-bit samples, so 100 is a low level out of a maximum of 32767. With
    // 800-byte (25 ms) chunks, three hits in 250 ms needs roughly three loud chunks close
    // together.
    private val callerSpeechRmsThreshold = 100.0
    private val callerSpeechConfirmHits = 3
    private val callerSpeechConfirmWindowMs = 250L
    // isTeardownStarted makes teardown run once and stops playback writes and queueing during it.
    // Both flags are reset by connect() so the object can be reused.
    private val isTeardownStarted = AtomicBoolean(false)
    internal val isTeardownCompleted = AtomicBoolean(false)
    private var turnSilenceJob: Job? = null
    private var idleStandbyJob: Job? = null
    // While true, incoming model audio is discarded before queueing, and idle standby is skipped.
    // A server interruption clears it.
    var isMutedForLaunchGuide = false
    // Every background job (playback, recording, timers, cleanup) runs in this scope. Teardown
    // cancels individual jobs, not the scope.
    private val clientScope = CoroutineScope(Dispatchers.Default + Job())
    
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var audioFocusRequest: android.media.AudioFocusRequest? = null
    // Kept only when routing picked a headset-type device, never the built-in speaker.
    // startAudioPipeline uses it to pin the recorder's input to the same device.
    private var preferredVoiceDevice: AudioDeviceInfo? = null
    // Holds the echo, noise and gain effects created for the recorder session so teardown can
    // release each one. The list is emptied after release.
    private val audioEffects = java.util.concurrent.CopyOnWriteArrayList<android.media.audiofx.AudioEffect>()

    // True while anything voice-related is active: playback running or queued, capture running,
    // the mic gate open, or caller speech detected.
    val hasConversationalAudioPriority: Boolean
        get() = isPlaying ||
            pendingPlaybackBytes.get() > 0L ||
            isRecording ||
            canSendMicAudio ||
            callerSpeechObserved
    
    // Buffers and state for playback
    private val audioChannel = Channel<ByteArray>(Channel.UNLIMITED)
    private var recordJob: Job? = null
    private var playerJob: Job? = null
    internal val audioTrackLock = Any()
    // Bytes handed to the unbounded audioChannel but not yet processed by the player loop. It
    // rises before trySend and falls in the player's finally. It is clamped at zero so
    // interruptions that reset it mid-write cannot drive it negative.
    private val pendingPlaybackBytes = AtomicLong(0)
    // Counts 16-bit mono frames written to the track (bytes / 2). For example, 4800 bytes is 2400
    // frames, or 100 ms at 24 kHz. The drain check compares it with the track's playback head.
    private val totalPlaybackFramesWritten = AtomicLong(0)
    private var lastPlaybackWriteTime = 0L

    // Time the last model chunk was queued. The graceful drain waits until this is at least 800 ms
    // old, so a gap between chunks is not mistaken for the end of speech.
    private val lastAudioChunkQueuedTime = java.util.concurrent.atomic.AtomicLong(0L)
    
    // Runs on the caller's thread. Setup errors before the socket opens are logged and reported as
    // an ERROR state instead of being thrown. The call returns before the socket opens; onOpen
    // continues the setup.
    fun connect(
        url: String,
        bearerToken: String? = null,
        missionId: String? = null,
        agentReference: String? = null
    ) {
        // Resets the once-only flags and playback accounting from any previous session. Without
        // this, a second connect() would see teardown as already done.
        isTeardownStarted.set(false)
        isTeardownCompleted.set(false)
        gracefulDisconnectStarted.set(false)
        hasReceivedSetupComplete = false
        pendingPlaybackBytes.set(0)
        totalPlaybackFramesWritten.set(0)
        lastAudioChunkQueuedTime.set(0L)
        preferredVoiceDevice = null
        try {
            onLog("[A2A-CLIENT] Connecting directly to Gemini Live at: $url")
            onStateChanged("CONNECTING")
            
            // Request voice audio focus and route audio to a connected headset before connecting
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
                // Requests transient focus tagged as voice-communication speech. The request is
                // kept only when granted, so teardown abandons only a focus it actually holds.
                val focusRequest = android.media.AudioFocusRequest
                    .Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setOnAudioFocusChangeListener { change -> onLog("[A2A-CLIENT] Voice audio focus changed: $change") }
                    .build()
                val focusResult = am.requestAudioFocus(focusRequest)
                if (focusResult == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioFocusRequest = focusRequest
                    onLog("[A2A-CLIENT] Transient voice audio focus granted.")
                } else {
                    onLog("[A2A-CLIENT] Voice audio focus request was not granted ($focusResult).")
                }
                // Communication mode is set whether or not focus was granted. It lets the voice
                // devices and the VOICE_COMMUNICATION recorder source work as a call path.
                am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
                // On API 31+ the first headset-like device (wired, Bluetooth SCO, USB or BLE)
                // wins. The built-in speaker is the fallback. If neither is found, or routing is
                // refused, speakerphone is forced on.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    val devices = am.availableCommunicationDevices
                    val preferredDevice = devices.firstOrNull { device ->
                        device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                            device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                            device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                            device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                    } ?: am.availableCommunicationDevices.firstOrNull { device ->
                        device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    }
                    // setCommunicationDevice is only attempted when a device was found. A false
                    // result falls through to the speakerphone branch, same as finding none.
                    if (preferredDevice != null && am.setCommunicationDevice(preferredDevice)) {
                        preferredVoiceDevice = preferredDevice.takeIf {
                            it.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        }
                        onLog(
                            "[A2A-CLIENT] Audio routed to: ${preferredDevice.productName} " +
                                "(type=${preferredDevice.type})."
                        )
                    } else {
                        am.isSpeakerphoneOn = true
                        onLog("[A2A-CLIENT] No connected voice headset found. Using phone speaker.")
                    }
                } else {
                    // Before API 31 only a Bluetooth SCO output is considered. SCO is started and
                    // flagged on, and otherwise the speakerphone is used.
                    @Suppress("DEPRECATION")
                    val devices = am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS)
                    val hasBluetooth = devices.any { it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    if (hasBluetooth) {
                        onLog("[A2A-CLIENT] Connected Bluetooth SCO device found. Starting SCO routing.")
                        @Suppress("DEPRECATION")
                        am.startBluetoothSco()
                        @Suppress("DEPRECATION")
                        am.isBluetoothScoOn = true
                    } else {
                        am.isSpeakerphoneOn = true
                        onLog("[A2A-CLIENT] No connected Bluetooth voice device. Using phone speaker.")
                    }
                }
            } catch (e: Exception) {
                onLog("[A2A-CLIENT] Failed to pre-route audio: ${e.message}")
            }
            
            // Wraps the platform default factory so every raw TCP socket OkHttp opens has Nagle's
            // algorithm off. Small audio frames then go out without waiting to be coalesced.
            val realSocketFactory = javax.net.SocketFactory.getDefault()
            
            // Every createSocket overload delegates to the real factory and passes the result
            // through wrap. Any overload OkHttp calls gets TCP_NODELAY.
            val wrappedSocketFactory = object : javax.net.SocketFactory() {
                private fun wrap(socket: java.net.Socket): java.net.Socket {
                    socket.tcpNoDelay = true
                    onLog("[A2A-DIAG] TCP_NODELAY=${socket.tcpNoDelay} socket=${socket.javaClass.name}")
                    return socket
                }
                
                override fun createSocket(): java.net.Socket = wrap(realSocketFactory.createSocket())
                
                override fun createSocket(host: String, port: Int): java.net.Socket = wrap(realSocketFactory.createSocket(host, port))
                
                override fun createSocket(
                    host: String, 
                    port: Int, 
                    localHost: java.net.InetAddress, 
                    localPort: Int
                ): java.net.Socket = wrap(realSocketFactory.createSocket(host, port, localHost, localPort))
                
                override fun createSocket(host: java.net.InetAddress, port: Int): java.net.Socket = wrap(realSocketFactory.createSocket(host, port))
                
                override fun createSocket(
                    address: java.net.InetAddress, 
                    port: Int, 
                    localAddress: java.net.InetAddress, 
                    localPort: Int
                ): java.net.Socket = wrap(realSocketFactory.createSocket(address, port, localAddress, localPort))
            }
            
            // A read timeout of 0 disables it, so a quiet long-lived socket is not closed while
            // waiting for server frames. Writes and connects still fail after 10 seconds.
            client = OkHttpClient.Builder()
                .socketFactory(wrappedSocketFactory)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()
                
            // Optional headers are added only when non-blank, and their values are trimmed. The
            // log records only the header names, not their values.
            val requestBuilder = Request.Builder().url(url)
            if (!bearerToken.isNullOrBlank()) {
                requestBuilder.header("Authorization", "Bearer ${bearerToken.trim()}")
            }
            if (!missionId.isNullOrBlank()) {
                requestBuilder.header("X-ThrallVISION-Mission-Id", missionId.trim())
                onLog("[A2A-CLIENT] Opening Operator with authenticated pending-mission context.")
            }
            if (!agentReference.isNullOrBlank()) {
                requestBuilder.header("X-ThrallVISION-Agent-Reference", agentReference.trim())
                onLog("[A2A-CLIENT] Requesting authenticated specialist reconnect.")
            }
            val request = requestBuilder.build()
            onLog("[A2A-START] webSocket initialization. url=${request.url} headers=${request.headers.names()}")
            
            // Opens asynchronously. All later progress arrives through webSocketListener callbacks
            // on OkHttp's threads.
            webSocket = client?.newWebSocket(request, webSocketListener)
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Connection Exception: ${e.message}")
            onStateChanged("ERROR: ${e.message}")
        }
    }
    
    // Receives every socket event. Text frames are routed by their top-level key. Both close and
    // failure end in the single teardown path, with different final states.
    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            isConnected = true
            onLog("[A2A-WS-OPEN] identity=${System.identityHashCode(webSocket)}")
            onLog("[A2A-CLIENT] WebSocket connection established.")
            onStateChanged("CONNECTED")
            // Playback is started here, while capture waits for setupComplete. This way model
            // audio can arrive and play before the microphone is live.
            startAudioPipeline()
        }
        
        // Top-level keys are checked in order. serverContent, thrallVisionControl, toolCall and
        // setupComplete are exclusive branches; usageMetadata is reported alongside any of them.
        // Any parse error drops the whole message after logging.
        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val json = JSONObject(text)
                if (json.has("usageMetadata")) {
                    onUsageMetadata(json.getJSONObject("usageMetadata").toString())
                }
                if (json.has("serverContent")) {
                    val serverContent = json.getJSONObject("serverContent")
                    // Checked before modelTurn, so queued audio is flushed before any new audio in
                    // the same message is queued.
                    if (serverContent.optBoolean("interrupted", false)) {
                        handleInterruption()
                    }
                    // Model finished speaking: opens the mic and starts a fresh caller turn. It
                    // clears the counters and detector state, then arms the idle-standby timer.
                    if (serverContent.optBoolean("turnComplete", false)) {
                        onLog("[A2A-CLIENT] Model turnComplete received. Mic transmission enabled.")
                        canSendMicAudio = true
                        turnChunksProduced = 0
                        turnChunksGated = 0
                        turnChunksAttempted = 0
                        turnChunksAccepted = 0
                        turnChunksRejected = 0
                        turnBytesAttempted = 0
                        turnBytesAccepted = 0
                        turnWebSocketNull = 0
                        turnEndAccepted = false
                        turnGatedReason = ""
                        hasLoggedSendException = false
                        callerSpeechObserved = false
                        inputStreamEndSent = false
                        callerSpeechStartedAtMs = 0L
                        lastCallerSpeechAtMs = 0L
                        callerSpeechCandidateWindowStartedAtMs = 0L
                        callerSpeechCandidateHits = 0
                        scheduleIdleStandby()
                    }
                    if (serverContent.has("modelTurn")) {
                        val modelTurn = serverContent.getJSONObject("modelTurn")
                        if (modelTurn.has("parts")) {
                            val parts = modelTurn.getJSONArray("parts")
                            onLog("[A2A-CLIENT] Processing modelTurn with ${parts.length()} parts")
                            for (i in 0 until parts.length()) {
                                val part = parts.getJSONObject(i)
                                if (part.has("inlineData")) {
                                    val inlineData = part.getJSONObject("inlineData")
                                    val mimeType = inlineData.optString("mimeType", "")
                                    onLog("[A2A-CLIENT] Part $i has inlineData (mimeType=$mimeType)")
                                    // A missing mimeType is treated as PCM too. Each part is
                                    // decoded from base64 and queued in order, so multi-part turns
                                    // play in sequence.
                                    if (mimeType.contains("audio/pcm") || mimeType.isEmpty()) {
                                        val base64Data = inlineData.getString("data")
                                        val audioBytes = Base64.decode(base64Data, Base64.NO_WRAP)
                                        onLog("[A2A-CLIENT] Decoded ${audioBytes.size} audio bytes. Writing to track...")
                                        playAudioChunk(audioBytes)
                                        // Restarts the 2-second post-audio timer on every chunk,
                                        // so it fires only after the model's audio stops arriving.
                                        markModelSpeechReceived()
                                    }
                                }
                            }
                        }
                    }
                } else if (json.has("thrallVisionControl")) {
                    // Only the handoff command is acted on; other commands are ignored. A blank
                    // agentReference is logged and dropped.
                    val control = json.getJSONObject("thrallVisionControl")
                    if (control.optString("command") == "handoff") {
                        val reference = control.optString("agentReference", "").trim()
                        if (reference.isNotBlank()) {
                            onLog("[A2A-CLIENT] Authenticated server handoff received for: $reference")
                            // A server handoff is given a no-op respond callback, because no
                            // toolResponse is sent for it.
                            if (onToolCallWithResponse != null) {
                                onToolCallWithResponse("handoff_agent:$reference", "handoff", null) { _, _ -> }
                            } else {
                                onToolCall("handoff_agent:$reference")
                            }
                        } else {
                            onLog("[A2A-CLIENT] Ignored malformed server handoff control.")
                        }
                    }
                } else if (json.has("toolCall")) {
                    // Each function call in the array is handled separately. A missing name or id
                    // throws and stops the rest of the message through the outer catch.
                    val toolCall = json.getJSONObject("toolCall")
                    if (toolCall.has("functionCalls")) {
                        val functionCalls = toolCall.getJSONArray("functionCalls")
                        for (i in 0 until functionCalls.length()) {
                            val functionCall = functionCalls.getJSONObject(i)
                            val name = functionCall.getString("name")
                            val id = functionCall.getString("id")
                            val args = functionCall.optJSONObject("args")
                            onLog("[A2A-CLIENT] Tool call received: $name (id=$id)")
                            
                            // Guards against a double reply. However often a handler calls
                            // respond, only the first call sends a toolResponse for this id.
                            var hasResponded = false
                            val respond = { success: Boolean, statusMessage: String ->
                                if (!hasResponded) {
                                    hasResponded = true
                                    sendToolResponse(name, id, success, statusMessage)
                                }
                            }
                            
                            // With a full handler, answering is the handler's job. Without it, the
                            // call is mapped to an onToolCall string and acknowledged as
                            // successful at once.
                            if (onToolCallWithResponse != null) {
                                onToolCallWithResponse(name, id, args, respond)
                            } else {
                                when (name) {
                                    "launch_app" -> {
                                        val appName = args?.optString("app_name", "") ?: ""
                                        onLog("[A2A-CLIENT] Tool launch_app with app_name: $appName")
                                        onToolCall("launch_app:$appName")
                                    }
                                    "summon_agent" -> {
                                        val agentName = args?.optString("agent_name", "") ?: ""
                                        onLog("[A2A-CLIENT] Tool summon_agent with agent_name: $agentName")
                                        onToolCall("summon_agent:$agentName")
                                    }
                                    "TriggerPaymentHold" -> {
                                        val amount = args?.optString("amount", "0") ?: "0"
                                        onLog("[A2A-CLIENT] [NEGOTIATION] Agreed on amount: $$amount")
                                        onToolCall("payment_hold:$amount")
                                    }
                                    else -> {
                                        onToolCall(name)
                                    }
                                }
                                // The default path always reports success, even for unknown tool
                                // names passed through the else branch.
                                respond(true, "Function $name completed successfully.")
                            }
                        }
                    }
                } else if (json.has("setupComplete")) {
                    onLog("[A2A-CLIENT] setupComplete received from Gemini. Waiting for the first model turn to complete before opening the mic.")
                    // The mic stays gated here. The first model turn (turnComplete) or the
                    // drained-audio timer opens it later.
                    canSendMicAudio = false
                    hasReceivedSetupComplete = true
                    // A prompt queued before setup finished is sent now, ahead of any microphone
                    // audio.
                    pendingTextPrompt?.let { prompt ->
                        sendTextPromptInternal(prompt)
                        pendingTextPrompt = null
                    }
                    // Recording starts here, not in onOpen, so capture begins only once the
                    // session can accept input.
                    startRecordingPipeline()
                } else {
                    onLog("[A2A-CLIENT] Received message: ${text.take(150)}...")
                }
            } catch (e: Exception) {
                onLog("[A2A-CLIENT] JSON parse/processing error: ${e.message}")
            }
        }
        
        // Binary frames starting with '{' are treated as UTF-8 JSON and re-dispatched to the text
        // handler. Any other non-empty frame is played as raw PCM. Empty frames are ignored.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            try {
                val byteArray = bytes.toByteArray()
                if (byteArray.isNotEmpty() && byteArray[0] == '{'.code.toByte()) {
                    onMessage(webSocket, bytes.utf8())
                } else if (byteArray.isNotEmpty()) {
                    onLog("[A2A-CLIENT] Received ${byteArray.size} binary PCM audio bytes. Playing...")
                    playAudioChunk(byteArray)
                }
            } catch (e: Exception) {
                onLog("[A2A-CLIENT] Binary frame handling error: ${e.message}")
            }
        }
        
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            onLog("[A2A-WS-CLOSING] identity=${System.identityHashCode(webSocket)} reason=$reason code=$code")
            onLog("[A2A-CLIENT] Connection closing: $reason (code=$code)")
            onStateChanged("DISCONNECTING")
        }
        
        // Clean close and failure both go to teardown. Its once-only guard makes these harmless
        // after a local disconnect has already started it.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            onLog("[A2A-WS-CLOSED] identity=${System.identityHashCode(webSocket)} reason=$reason code=$code")
            onLog("[A2A-CLIENT] Connection closed: $reason (code=$code)")
            teardownAudioPipeline("Connection closed", completionState = "DISCONNECTED")
        }
        
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            onLog("[A2A-WS-FAILURE] identity=${System.identityHashCode(webSocket)} message=${t.message}")
            onLog("[A2A-CLIENT] Connection failure: ${t.message}")
            teardownAudioPipeline("Connection failure: ${t.message}", completionState = "ERROR: ${t.message}")
        }
    }
    
    // Builds the 16 kHz recorder, attaches optional effects, builds and starts the 24 kHz track,
    // then launches the player loop. Any exception aborts the rest and reports ERROR, which leaves
    // isPlaying false.
    private fun startAudioPipeline() {
        try {
            onLog("[A2A-CLIENT] Initializing audio record & track channels...")
            // Uplink sample rate. It must match the rate=16000 mimeType stated in every audio
            // chunk sent.
            val sampleRate = 16000
            
            // Initialize mic
            val bufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            
            val audioFormat = AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()

            // Twice the minimum buffer size gives the reader some slack. The VOICE_COMMUNICATION
            // source lets the platform apply its call-style processing.
            audioRecord = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(bufferSize * 2)
                .build()

            // Only when routing picked a headset is the recorder pinned to it. Otherwise the
            // system chooses the input device. The routed device may read as pending until
            // recording starts.
            preferredVoiceDevice?.let { device ->
                val changed = audioRecord?.setPreferredDevice(device) == true
                onLog(
                    "[A2A-CLIENT] Glasses microphone preference applied=$changed preferred=${device.productName} " +
                        "(type=${device.type}) routed=${audioRecord?.routedDevice?.productName ?: "pending"} " +
                        "(type=${audioRecord?.routedDevice?.type ?: -1})."
                )
            } ?: onLog("[A2A-CLIENT] No glasses microphone device available; recorder route is system-selected.")

            // The echo, noise and gain effects attach only to a real session id. Each is optional
            // and fails on its own without stopping setup. Teardown releases the ones created.
            val sessionId = audioRecord?.audioSessionId ?: 0
            if (sessionId != 0) {
                if (AcousticEchoCanceler.isAvailable()) {
                    try {
                        val echoCanceler = AcousticEchoCanceler.create(sessionId)?.also { audioEffects += it }
                        echoCanceler?.enabled = true
                        onLog("[A2A-CLIENT] Hardware AcousticEchoCanceler enabled successfully.")
                    } catch (e: Exception) {
                        onLog("[A2A-CLIENT] Failed to enable AcousticEchoCanceler: ${e.message}")
                    }
                }
                if (NoiseSuppressor.isAvailable()) {
                    try {
                        val ns = NoiseSuppressor.create(sessionId)?.also { audioEffects += it }
                        ns?.enabled = true
                        onLog("[A2A-CLIENT] Hardware NoiseSuppressor enabled successfully.")
                    } catch (e: Exception) {
                        onLog("[A2A-CLIENT] Failed to enable NoiseSuppressor: ${e.message}")
                    }
                }
                if (AutomaticGainControl.isAvailable()) {
                    try {
                        val agc = AutomaticGainControl.create(sessionId)?.also { audioEffects += it }
                        agc?.enabled = true
                        onLog("[A2A-CLIENT] Hardware AutomaticGainControl enabled successfully.")
                    } catch (e: Exception) {
                        onLog("[A2A-CLIENT] Failed to enable AutomaticGainControl: ${e.message}")
                    }
                }
            }
            
            // Initialize speaker
            val playerBufferSize = AudioTrack.getMinBufferSize(
                24000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            
            // Playback uses the same voice-communication attributes as the focus request, so it
            // follows the chosen communication device.
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            val audioFormatOutput = AudioFormat.Builder()
                .setSampleRate(24000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()

            // The track is built and started under audioTrackLock, the same lock that guards
            // writes, flushes and teardown's release of the track.
            synchronized(audioTrackLock) {
                audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setAudioFormat(audioFormatOutput)
                    .setBufferSizeInBytes(playerBufferSize * 4)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()

                audioTrack?.play()
            }
            
            // Start playback loop
            playerJob = clientScope.launch(Dispatchers.Default) {
                // Consumes chunks in arrival order until the job is cancelled. Chunks are still
                // consumed while isPlaying is false, but they are discarded.
                for (chunk in audioChannel) {
                    try {
                        if (isPlaying) {
                            var writtenBytes = 0
                            // write may accept only part of a chunk, so the loop moves the offset
                            // forward. A result of zero or less (nothing accepted, or an error
                            // code) drops the rest of the chunk.
                            while (writtenBytes < chunk.size && isPlaying) {
                                lastPlaybackWriteTime = System.currentTimeMillis()
                                // Write under the lock; stop as soon as the track accepts nothing.
                                var bytesWritten = 0
                                synchronized(audioTrackLock) {
                                    if (isPlaying && !isTeardownStarted.get()) {
                                        audioTrack?.let { track ->
                                            bytesWritten = track.write(chunk, writtenBytes, chunk.size - writtenBytes)
                                        }
                                    }
                                }
                                // Frames count only bytes the track took. For example, a 960-byte
                                // write adds 480 frames.
                                if (bytesWritten > 0) {
                                    writtenBytes += bytesWritten
                                    totalPlaybackFramesWritten.addAndGet(bytesWritten.toLong() / 2L)
                                } else {
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        onLog("[A2A-CLIENT] AudioTrack write Exception: ${e.message}")
                    } finally {
                        // The full chunk size is subtracted even if only part was written or an
                        // exception hit. The pending count then returns to zero once every queued
                        // chunk has been processed.
                        if (pendingPlaybackBytes.addAndGet(-chunk.size.toLong()) < 0) {
                            pendingPlaybackBytes.set(0)
                        }
                    }
                }
            }
            
            // Set last, so the player loop writes nothing before the track is fully built.
            isPlaying = true
            onLog("[A2A-CLIENT] Audio playback channel online. Waiting for setupComplete to start recording...")
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Audio Init Exception: ${e.message}")
            onStateChanged("ERROR: ${e.message}")
        }
    }
    
    // isRecording makes repeated setupComplete messages start capture only once.
    private fun startRecordingPipeline() {
        if (isRecording) return
        isRecording = true
        try {
            onLog("[A2A-CLIENT] Initializing microphone capture stream...")
            recordJob = clientScope.launch {
                // Waits 300 ms before starting the recorder, then writes each outgoing chunk to a
                // raw PCM file in the app's external files directory. The file is overwritten each
                // session.
                delay(300)
                var localMicDump: FileOutputStream? = null
                try {
                    val localMicDumpFile = java.io.File(context.getExternalFilesDir(null), "a2a_mic_capture.pcm")
                    localMicDump = java.io.FileOutputStream(localMicDumpFile)
                    onLog("[A2A-CLIENT] Local mic capture diagnostic dump started: ${localMicDumpFile.absolutePath}")
                } catch (e: Exception) {
                    onLog("[A2A-CLIENT] Failed to start local mic dump: ${e.message}")
                }

                val rollingBuffer = ByteArrayOutputStream()
                // 800 bytes is 400 16-bit samples, 25 ms at 16 kHz. Every uplink message and every
                // RMS check covers this slice.
                val targetChunkSize = 800
                val tempBuffer = ByteArray(targetChunkSize)
                try {
                    audioRecord?.startRecording()
                    onStateChanged("IN_CALL")
                    onLog("[A2A-CLIENT] Microphone is now active and recording.")
                    while (isRecording && active()) {
                        val bytesRead = audioRecord?.read(tempBuffer, 0, tempBuffer.size) ?: -1
                        if (bytesRead > 0) {
                            rollingBuffer.write(tempBuffer, 0, bytesRead)
                            // Re-chunks reads of any size into exact 800-byte pieces. For example,
                            // two 640-byte reads give 1280 bytes: one 800-byte chunk goes out and
                            // 480 bytes carry over.
                            while (rollingBuffer.size() >= targetChunkSize) {
                                val bufferArray = rollingBuffer.toByteArray()
                                val chunkToSend = bufferArray.copyOfRange(0, targetChunkSize)
                                rollingBuffer.reset()
                                if (bufferArray.size > targetChunkSize) {
                                    rollingBuffer.write(bufferArray, targetChunkSize, bufferArray.size - targetChunkSize)
                                }
                                // Count every produced 800-byte chunk, whether it is later gated or sent
                                turnChunksProduced++
                                // Local diagnostic mic dump
                                try { localMicDump?.write(chunkToSend) } catch (e: Exception) { }
                                // Called for every chunk, including gated ones, so the gate
                                // counters and speech detection run inside sendAudioToGemini.
                                sendAudioToGemini(chunkToSend)
                            }
                        } else {
                            // A zero or negative read (no data or an error code) backs off 30 ms
                            // instead of spinning. The loop ends when isRecording clears or the
                            // socket reference is gone.
                            delay(30)
                        }
                    }
                } catch (e: Exception) {
                    onLog("[A2A-CLIENT] Recording loop exception: ${e.message}")
                } finally {
                    try {
                        localMicDump?.close()
                        onLog("[A2A-CLIENT] Local mic capture diagnostic dump stopped.")
                    } catch (e: Exception) { }
                }
            }
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Microphone Start Exception: ${e.message}")
        }
    }
    
    // Per chunk: check the gate, update speech detection, possibly end the caller turn, and
    // otherwise send the chunk as base64 JSON. Exceptions are swallowed, so one bad chunk never
    // stops the recording loop.
    private fun sendAudioToGemini(pcmBytes: ByteArray) {
        if (!isConnected || !canSendMicAudio) {
            turnChunksGated++
            turnGatedReason = if (!isConnected) "!isConnected" else "!canSendMicAudio"
            return
        }
        try {
            val nowMs = System.currentTimeMillis()
            val rms = calculatePcmRms(pcmBytes)
            // A chunk is a speech candidate when its RMS reaches the threshold. Quiet chunks do
            // nothing here and only age lastCallerSpeechAtMs.
            val nearEndThresholdArmed = rms >= callerSpeechRmsThreshold

            if (nearEndThresholdArmed) {
                if (callerSpeechObserved) {
                    lastCallerSpeechAtMs = nowMs
                } else {
                    val windowStart = callerSpeechCandidateWindowStartedAtMs
                    // A new window opens if none exists or the last one started more than 250 ms
                    // ago. For example, hits at 0, 25 and 50 ms confirm speech, while hits 300 ms
                    // apart keep restarting at 1.
                    if (windowStart == 0L || nowMs - windowStart > callerSpeechConfirmWindowMs) {
                        callerSpeechCandidateWindowStartedAtMs = nowMs
                        callerSpeechCandidateHits = 1
                    } else {
                        callerSpeechCandidateHits++
                    }

                    // Confirming speech cancels idle standby and starts the 900 ms quiet and
                    // six-second turn measurements.
                    if (callerSpeechCandidateHits >= callerSpeechConfirmHits) {
                        // Caller is speaking; cancel the idle standby timer.
                        idleStandbyJob?.cancel()
                        idleStandbyJob = null
                        callerSpeechObserved = true
                        callerSpeechStartedAtMs = callerSpeechCandidateWindowStartedAtMs
                        lastCallerSpeechAtMs = nowMs
                        onLog(
                            "[A2A-VAD] Caller speech confirmed threshold=$callerSpeechRmsThreshold " +
                                "hits=$callerSpeechCandidateHits windowMs=${nowMs - callerSpeechCandidateWindowStartedAtMs} rms=$rms"
                        )
                    }
                }
            }

            // The turn ends when 900 ms pass with no loud chunk after confirmed speech. For
            // example, the last loud chunk at 10,000 ms ends the turn on the first chunk at or
            // after 10,900 ms.
            val endedByQuietInterval =
                callerSpeechObserved && nowMs - lastCallerSpeechAtMs >= 900L
            // Hard cap: six seconds from the window start. With speech starting at 2,000 ms, the
            // turn ends by 8,000 ms even if the caller is still talking.
            val endedBySpeakerFallback =
                callerSpeechStartedAtMs > 0L && nowMs - callerSpeechStartedAtMs >= 6_000L
            // Sends audioStreamEnd once and closes the gate. The chunk that triggers this is not
            // sent, and the mic stays shut until the model's next turn reopens it.
            if (callerSpeechObserved && !inputStreamEndSent && (endedByQuietInterval || endedBySpeakerFallback)) {
                turnEndAccepted = webSocket?.send(
                    "{\"realtimeInput\":{\"audioStreamEnd\":true}}"
                ) == true
                inputStreamEndSent = true
                canSendMicAudio = false
                // When both conditions hold, the six-second reason is the one logged.
                val reason = if (endedBySpeakerFallback) "six-second turn limit" else "quiet interval"
                onLog("[A2A-CLIENT] Caller speech ended ($reason); sent audioStreamEnd and awaiting Operator response.")
                onLog("[A2A-UPLINK] turn summary: produced=$turnChunksProduced gated=$turnChunksGated attempted=$turnChunksAttempted accepted=$turnChunksAccepted rejected=$turnChunksRejected bytesAttempted=$turnBytesAttempted bytesAccepted=$turnBytesAccepted wsNull=$turnWebSocketNull endAccepted=$turnEndAccepted isConnected=$isConnected canSendMicAudio=$canSendMicAudio gatedReason=$turnGatedReason")
                return
            }

            // NO_WRAP keeps the base64 on one line, so it can be placed straight into the JSON
            // string.
            val base64 = Base64.encodeToString(pcmBytes, Base64.NO_WRAP)
            val json = """
                {
                    "realtimeInput": {
                        "audio": {
                            "data": "$base64",
                            "mimeType": "audio/pcm;rate=16000"
                        }
                    }
                }
            """.trimIndent()

            val localWebSocket = webSocket
            if (localWebSocket == null) {
                turnWebSocketNull++
            } else {
                turnChunksAttempted++
                turnBytesAttempted += pcmBytes.size
                // Queue sizes before and after the send show how many bytes OkHttp still has to
                // write, for diagnosing uplink backlog.
                val qBefore = localWebSocket.queueSize()
                var sendResult = false
                try {
                    sendResult = localWebSocket.send(json)
                } catch (e: Exception) {
                    if (!hasLoggedSendException) {
                        onLog("[A2A-CLIENT] WebSocket send exception: ${e::class.java.simpleName} - ${e.message}")
                        hasLoggedSendException = true
                    }
                }
                val qAfter = localWebSocket.queueSize()
                // sendCount is never reset between turns. The log fires for the first five sends,
                // every 100th, and any rejected send.
                sendCount++
                if (sendCount <= 5 || sendCount % 100 == 0 || !sendResult) {
                    onLog("[A2A-WIRE-SEND] seq=$sendCount pcmBytes=${pcmBytes.size} base64Chars=${base64.length} jsonChars=${json.length} sendResult=$sendResult queueSizeBefore=$qBefore queueSizeAfter=$qAfter webSocketIdentity=${System.identityHashCode(localWebSocket)} isConnected=$isConnected canSendMicAudio=$canSendMicAudio")
                }
                // send returns false when OkHttp refuses the message. That counts as rejected and
                // the chunk is not retried.
                if (sendResult) {
                    turnChunksAccepted++
                    turnBytesAccepted += pcmBytes.size
                    if (sendCount % 100 == 0) {
                        onLog("[A2A-CLIENT] Sent $sendCount audio frames to Gemini.")
                    }
                } else {
                    turnChunksRejected++
                }
            }
        } catch (e: Exception) {
            // Ignore failures for this chunk
        }
    }

    // Decodes little-endian signed 16-bit samples and returns their root mean square. For example,
    // bytes 0x34, 0x12 decode to 4660, and samples 100 and -100 give sqrt(20000 / 2) = 100.
    private fun calculatePcmRms(pcmBytes: ByteArray): Double {
        if (pcmBytes.size < 2) return 0.0
        var sumSquares = 0.0
        var samples = 0
        var index = 0
        // Stops before an odd trailing byte, so a 5-byte input uses only two samples.
        while (index + 1 < pcmBytes.size) {
            val sample = ((pcmBytes[index + 1].toInt() shl 8) or
                (pcmBytes[index].toInt() and 0xff)).toShort().toDouble()
            sumSquares += sample * sample
            samples++
            index += 2
        }
        // The divisor is at least 1, but the size check above already means at least one sample
        // has been read.
        return sqrt(sumSquares / samples.coerceAtLeast(1))
    }
    
    // Queues model audio for the player loop. It is dropped during teardown or while muted for the
    // launch guide, and in those cases the pending count is not touched.
    private fun playAudioChunk(pcmBytes: ByteArray) {
        if (isTeardownStarted.get()) return
        if (isMutedForLaunchGuide) {
            // Discard model audio while muted for the launch guide.
            return
        }
        // The count rises before trySend, so the drain check never sees zero while a chunk is on
        // its way into the channel.
        pendingPlaybackBytes.addAndGet(pcmBytes.size.toLong())
        lastAudioChunkQueuedTime.set(System.currentTimeMillis())
        // If queueing fails, the pre-added bytes are taken back, clamped at zero, so the drain
        // check cannot wait on audio that was never queued.
        val result = audioChannel.trySend(pcmBytes)
        if (!result.isSuccess) {
            if (pendingPlaybackBytes.addAndGet(-pcmBytes.size.toLong()) < 0) {
                pendingPlaybackBytes.set(0)
            }
            onLog("[A2A-CLIENT] Unable to queue model audio for playback.")
        }
    }

    // Debounced fallback for opening the mic without turnComplete. Each call restarts a 2-second
    // timer, which runs only if no further model audio arrives.
    private fun markModelSpeechReceived() {
        turnSilenceJob?.cancel()
        turnSilenceJob = clientScope.launch {
            delay(2000)
            // Opens the mic only if it is still closed, nothing is queued for playback and the
            // socket is up. It then resets the same turn state as turnComplete.
            if (
                !canSendMicAudio &&
                pendingPlaybackBytes.get() <= 0L &&
                isConnected
            ) {
                onLog("[A2A-CLIENT] Greeting playback drained; opening microphone for the caller.")
                canSendMicAudio = true
                turnChunksProduced = 0
                turnChunksGated = 0
                turnChunksAttempted = 0
                turnChunksAccepted = 0
                turnChunksRejected = 0
                turnBytesAttempted = 0
                turnBytesAccepted = 0
                turnWebSocketNull = 0
                turnEndAccepted = false
                turnGatedReason = ""
                hasLoggedSendException = false
                callerSpeechObserved = false
                inputStreamEndSent = false
                callerSpeechStartedAtMs = 0L
                lastCallerSpeechAtMs = 0L
                callerSpeechCandidateWindowStartedAtMs = 0L
                callerSpeechCandidateHits = 0
                scheduleIdleStandby()
            }
        }
    }

    // Each call replaces the previous timer, so only the latest mic opening counts. A null timeout
    // just logs and never arms.
    private fun scheduleIdleStandby() {
        val timeoutMs = idleStandbyTimeoutMs ?: run {
            onLog("[A2A-CLIENT] Continuous Operator session selected; idle standby timer is disabled.")
            return
        }
        idleStandbyJob?.cancel()
        idleStandbyJob = clientScope.launch(block = idleStandbyTimeout@{
            // With standbyOnSilence, the whole wait and check is handed to
            // scheduleIdleStandbyCheck, and the inline logic below is skipped.
            if (standbyOnSilence) return@idleStandbyTimeout scheduleIdleStandbyCheck(timeoutMs, this@GeminiA2aClient)
            delay(timeoutMs)
            // Standby is skipped if the mic is closed, the caller spoke, launch-guide mute is on,
            // playback is pending, or the socket is down.
            if (
                !canSendMicAudio ||
                callerSpeechObserved ||
                isMutedForLaunchGuide ||
                pendingPlaybackBytes.get() > 0L ||
                !isConnected
            ) {
                onLog("[A2A-CLIENT] Skipping idle standby because caller interaction is present.")
                return@idleStandbyTimeout
            }
            onLog("[A2A-CLIENT] Operator silence exceeded ${timeoutMs / 1_000}s waiting period; entering standby.")
            // Closes the mic and sends a text turn saying the caller is silent. The timeout is
            // shown in whole seconds, so 30,000 ms reads as 30 and 45,500 ms as 45.
            canSendMicAudio = false
            sendTextPrompt("The user has been silent for ${timeoutMs / 1_000} seconds. Please acknowledge this during the live conversation and ask what they need next.")
        })
    }

    // On barge-in, queued model audio is discarded and the pending count is zeroed right away. The
    // track flush runs in the background under the lock.
    private fun handleInterruption() {
        onLog("[A2A-CLIENT] Barge-in/Interruption detected. Flushing AudioTrack...")
        isMutedForLaunchGuide = false
        // Empties the channel without blocking. Chunks the player loop already took still finish
        // their current write.
        while (audioChannel.tryReceive().isSuccess) {
            // Drain
        }
        pendingPlaybackBytes.set(0)
        // Pause, flush, then play drops audio still in the track's buffer. The frame counter is
        // zeroed because the write history no longer matches the head position.
        clientScope.launch(Dispatchers.Default) {
            try {
                synchronized(audioTrackLock) {
                    audioTrack?.pause()
                    audioTrack?.flush()
                    totalPlaybackFramesWritten.set(0)
                    audioTrack?.play()
                }
            } catch (e: Exception) {
                onLog("[A2A-CLIENT] Interruption flush exception: ${e.message}")
            }
        }
    }
    
    /**
     * Closes active capture, websocket, and audio tracks.
     * Teardown runs only once per connection (AtomicBoolean protection).
     */
    fun teardownAudioPipeline(reason: String, completionState: String? = null) {
        // compareAndSet lets only the first caller through. Later calls from close, failure,
        // disconnect or drain just log and return.
        if (!isTeardownStarted.compareAndSet(false, true)) {
            onLog("[A2A-CLIENT] Teardown already in progress or completed ($reason). Skipping duplicate.")
            return
        }

        onLog("[A2A-CLIENT] Initiating completion-aware teardown ($reason)...")
        
        // 1. Immediately clear capture, playback, and routing flags
        isRecording = false
        // Flags are cleared before jobs are cancelled, so the recording and player loops stop on
        // their next check even before cancellation reaches them.
        isPlaying = false
        canSendMicAudio = false
        isConnected = false

        // 2. Cancel job references
        recordJob?.cancel()
        recordJob = null
        playerJob?.cancel()
        playerJob = null
        turnSilenceJob?.cancel()
        turnSilenceJob = null
        idleStandbyJob?.cancel()
        idleStandbyJob = null

        // Undelivered model audio is discarded so the cancelled player has nothing left to
        // process.
        while (audioChannel.tryReceive().isSuccess) {
            // Drain audio channel safely
        }

        val localRecord = audioRecord
        audioRecord = null
        // The track reference is taken and cleared under audioTrackLock, so no write or flush in
        // progress can use it while it is being detached.
        val localTrack = synchronized(audioTrackLock) {
            val t = audioTrack
            audioTrack = null
            t
        }
        val ws = webSocket
        webSocket = null
        val c = client
        client = null
        // Effects are released one by one. An exception from one does not stop the others.
        audioEffects.forEach { try { it.release() } catch (e: Exception) {} }
        audioEffects.clear()

        ws?.let {
            // Sends a normal-closure frame (code 1000) with the teardown reason. Errors are
            // ignored, as the socket may already be closed.
            try { it.close(1000, reason) } catch (e: Exception) {}
        }

        // Restore normal audio routing mode immediately
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            // Undoes connect()'s routing: the communication device on API 31+, SCO and
            // speakerphone on older versions. Then the mode goes back to normal and any focus that
            // was granted is abandoned.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                if (am.isBluetoothScoOn) {
                    am.stopBluetoothSco()
                    am.isBluetoothScoOn = false
                }
                am.isSpeakerphoneOn = false
            }
            am.mode = android.media.AudioManager.MODE_NORMAL
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
            onLog("[A2A-CLIENT] Audio routing restored to MODE_NORMAL.")
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Failed to restore audio routing: ${e.message}")
        }

        // 3. Release recorder, track, and HTTP client in the background
        clientScope.launch(Dispatchers.Default) {
            // The detached recorder, client and track are handed to teardownAudioPipelineCleanup
            // off the calling thread, along with the requested final state.
            teardownAudioPipelineCleanup(localRecord, this@GeminiA2aClient, c, completionState, localTrack)
            onLog("[A2A-CLIENT] Teardown completed and fully resolved.")
        }
    }

    // Makes disconnectAfterPlaybackDrain start only once per session. connect() resets it.
    private val gracefulDisconnectStarted = AtomicBoolean(false)

    /**
     * Stop the microphone, let farewell audio already queued for playback drain,
     * then perform the idempotent teardown.
     */
    fun disconnectAfterPlaybackDrain(maxWaitMs: Long = 8_000L) {
        // Second and later requests are ignored, as are requests that arrive after teardown
        // started.
        if (!gracefulDisconnectStarted.compareAndSet(false, true)) {
            onLog("[A2A-CLIENT] Graceful playback drain already requested.")
            return
        }
        if (isTeardownStarted.get()) {
            onLog("[A2A-CLIENT] Graceful playback drain skipped because teardown already started.")
            return
        }

        onLog("[A2A-CLIENT] end_call received. Stopping microphone and waiting for farewell playback to drain.")
        // Capture stops right away and the recorder is stopped only if it is recording. Playback
        // keeps running so queued farewell audio can finish.
        canSendMicAudio = false
        isRecording = false
        recordJob?.cancel()
        recordJob = null
        try {
            audioRecord?.takeIf { it.recordingState == AudioRecord.RECORDSTATE_RECORDING }?.stop()
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Error stopping microphone for graceful disconnect: ${e.message}")
        }

        clientScope.launch(Dispatchers.Default) {
            val startedAt = System.currentTimeMillis()
            var timedOut = false

            // Polls every 50 ms. The loop ends if teardown starts elsewhere, playback has drained,
            // or maxWaitMs runs out.
            while (!isTeardownStarted.get()) {
                val now = System.currentTimeMillis()
                val queued = pendingPlaybackBytes.get().coerceAtLeast(0)
                val written = totalPlaybackFramesWritten.get()
                // The head position is read as unsigned 32 bits. If no track exists or the read
                // fails, the written count is used, which counts as caught up.
                val head = try {
                    (audioTrack?.playbackHeadPosition?.toLong()?.and(0xffff_ffffL)) ?: written
                } catch (_: Exception) {
                    written
                }
                val sinceLastQueuedMs = now - lastAudioChunkQueuedTime.get()
                // Drained means nothing is queued, the head has reached every written frame, and
                // no chunk has been queued for 800 ms. For example, 48,000 frames written needs a
                // head of at least 48,000.
                val drained = queued == 0L && head >= written && sinceLastQueuedMs >= 800L

                if (drained) break

                // With the default 8,000 ms, teardown goes ahead after eight seconds even if audio
                // is still playing.
                if (now - startedAt >= maxWaitMs) {
                    timedOut = true
                    break
                }

                delay(50L)
            }

            // If another path already started teardown, this job exits without logging or tearing
            // down again.
            if (isTeardownStarted.get()) return@launch
            val elapsed = System.currentTimeMillis() - startedAt
            if (timedOut) {
                onLog("[A2A-CLIENT] Farewell playback drain timed out after ${elapsed}ms; continuing teardown.")
            } else {
                onLog("[A2A-CLIENT] Farewell playback drained successfully after ${elapsed}ms.")
            }
            teardownAudioPipeline("Graceful end_call after playback drain", completionState = "DISCONNECTED")
        }
    }
    
    /**
     * Closes active capture and websocket.
     */
    fun disconnect() {
        // Immediate teardown, with no wait for queued playback.
        teardownAudioPipeline(reason = "User disconnect", completionState = "DISCONNECTED")
    }
    
    /**
     * Sends a toolResponse confirmation back to Gemini.
     */
    fun sendToolResponse(name: String, id: String, success: Boolean = true, statusMessage: String = "Function $name completed successfully.") {
        // Does nothing when the socket is not connected, so a late reply after disconnect is
        // dropped silently.
        if (!isConnected) return
        try {
            // Strings go through JSONObject.quote so quotes and control characters in names or
            // messages stay valid JSON. success is written as a bare boolean.
            val json = """
                {
                    "toolResponse": {
                        "functionResponses": [
                            {
                                "name": ${org.json.JSONObject.quote(name)},
                                "id": ${org.json.JSONObject.quote(id)},
                                "response": {
                                    "output": {
                                        "success": $success,
                                        "status": ${org.json.JSONObject.quote(statusMessage)}
                                    }
                                }
                            }
                        ]
                    }
                }
            """.trimIndent()
            // The result of send is not checked; the log line is written either way.
            webSocket?.send(json)
            onLog("[A2A-CLIENT] Sent toolResponse for $name (id=$id, success=$success).")
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Error sending toolResponse: ${e.message}")
        }
    }
    
    /**
     * Sends an interactive text chunk to Gemini as user input.
     */
    fun sendTextPrompt(text: String) {
        // Before setup completes, the text is held and sent when setupComplete arrives. Only one
        // is held, so a later call replaces an earlier one.
        if (!isConnected || !hasReceivedSetupComplete) {
            pendingTextPrompt = text
            return
        }
        sendTextPromptInternal(text)
    }

    private fun sendTextPromptInternal(text: String) {
        try {
            // Sent as one complete user turn, so the model can reply without waiting for audio.
            val json = """
                {
                    "clientContent": {
                        "turns": [
                            {
                                "role": "user",
                                "parts": [{"text": ${org.json.JSONObject.quote(text)}}]
                            }
                        ],
                        "turnComplete": true
                    }
                }
            """.trimIndent()
            webSocket?.send(json)
            onLog("[A2A-CLIENT] Sent clientContent with text update.")
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Error sending clientContent: ${e.message}")
        }
    }
    
    // Makes the recording loop stop once teardown clears the socket reference.
    private fun active(): Boolean = webSocket != null
}
