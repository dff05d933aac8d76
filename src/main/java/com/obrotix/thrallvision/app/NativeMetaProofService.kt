/*
 * Runs step-by-step checks of a wearables SDK inside an Android service, each step started by an
 * intent action and each result written to logcat and broadcast to the app. onStartCommand turns
 * every action into a coroutine on the main thread, so all fields are read and written from that
 * one thread. initSdk must succeed first: it sets sdkInitialized and starts collectors that cache
 * the registration state and device set, which the registration, device-list and session steps
 * read. createSession keeps the session that startVideoFrames adds a camera to, and cleanup stops
 * the stream before the session.
 */
package com.obrotix.thrallvision.app

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.util.Base64
import android.util.Log
import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.addCamera
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.VideoQuality
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DatException
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.RegistrationState
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NativeMetaProofService : Service() {

    companion object {
        /**
         * Each action string selects one branch in onStartCommand; an intent with any other
         * action, or none, starts a coroutine that does nothing.
         */
        const val ACTION_INIT_SDK = "com.obrotix.thrallvision.app.ACTION_INIT_SDK"
        const val ACTION_CHECK_REGISTRATION = "com.obrotix.thrallvision.app.ACTION_CHECK_REGISTRATION"
        const val ACTION_LIST_DEVICES = "com.obrotix.thrallvision.app.ACTION_LIST_DEVICES"
        const val ACTION_CREATE_SESSION = "com.obrotix.thrallvision.app.ACTION_CREATE_SESSION"
        const val ACTION_START_VIDEO = "com.obrotix.thrallvision.app.ACTION_START_VIDEO"
        const val ACTION_CLEANUP = "com.obrotix.thrallvision.app.ACTION_CLEANUP"
        
        /**
         * Every log line is also sent as a broadcast with this action, the text carried under
         * EXTRA_LOG_MESSAGE.
         */
        const val LOG_BROADCAST = "com.obrotix.thrallvision.app.LOG_BROADCAST"
        const val EXTRA_LOG_MESSAGE = "log_message"
        private const val TAG = "THRALLVISION"
        /**
         * createSession waits this long before it reads the last collected session state.
         */
        private const val STABILITY_CHECK_MS = 5000L

        /** Process-wide: the startup banner is logged by the first onCreate only. */
        @Volatile var startupDiagLogged = false
    }

    /**
     * Hands callers that bind from the same process the live service instance.
     */
    inner class LocalBinder : Binder() {
        fun getService(): NativeMetaProofService = this@NativeMetaProofService
    }

    private val binder = LocalBinder()
    /**
     * A plain Job, not a SupervisorJob, so an exception that escapes any launched block cancels
     * this scope and every collector in it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())
    
    private var activeSession: DeviceSession? = null
    private var activeStream: Stream? = null
    private var sessionJob: Job? = null
    private var streamJob: Job? = null

    /**
     * Set only by initSdk, and checked by every step except video start and cleanup.
     */
    private var sdkInitialized = false
    /**
     * Stays UNAVAILABLE until the registration collector receives its first value.
     */
    private var latestRegistrationState: RegistrationState = RegistrationState.UNAVAILABLE
    private var discoveredDevices: Set<DeviceIdentifier> = emptySet()
    private var frameCount = 0

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        // The flag lives in the companion object, so a service recreated in the same process skips
        // the banner.
        if (!startupDiagLogged) {
            startupDiagLogged = true
            val process = getProcessName(this)
            val certHash = getCertificateSha256Base64Url(this)
            
            log("[THRALLVISION] app started")
            log("[THRALLVISION] versionName=0.0.1")
            log("[THRALLVISION] versionCode=1")
            log("[THRALLVISION] package=com.obrotix.thrallvision.app")
            log("[THRALLVISION] process=$process")
            log("[THRALLVISION] certSha256Base64Url=$certHash")
            log("[THRALLVISION] sdkAars=core-0.7.0,camera-0.7.0")
            log("[THRALLVISION] minify=false")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The action is read before launch, so the coroutine does not hold on to the intent.
        val action = intent?.action
        serviceScope.launch {
            when (action) {
                ACTION_INIT_SDK -> initSdk()
                ACTION_CHECK_REGISTRATION -> checkRegistrationState()
                ACTION_LIST_DEVICES -> listDevices()
                ACTION_CREATE_SESSION -> createSession()
                ACTION_START_VIDEO -> startVideoFrames()
                ACTION_CLEANUP -> cleanup()
            }
        }
        // START_NOT_STICKY means the system does not restart a killed service to replay a command.
        return START_NOT_STICKY
    }

    private fun log(message: String) {
        Log.i(TAG, message)
        val broadcast = Intent(LOG_BROADCAST)
        broadcast.putExtra(EXTRA_LOG_MESSAGE, message)
        // Setting the package limits delivery to receivers inside this app.
        broadcast.setPackage(packageName)
        sendBroadcast(broadcast)
    }

    private fun getProcessName(context: Context): String {
        // Application.getProcessName needs API 28 or later; the context argument is not used.
        return Application.getProcessName()!!
    }

    /**
     * The signing certificate of the first signer is hashed with SHA-256 and encoded as URL-safe
     * Base64 with no padding and no line breaks. The 32-byte digest becomes 43 characters, because
     * 32 × 4 / 3 ≈ 42.7 rounds up when padding is left off. Any exception is logged and gives
     * "unknown".
     */
    private fun getCertificateSha256Base64Url(context: Context): String {
        try {
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(
                context.packageName, 
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            
            val signingInfo = packageInfo.signingInfo
            val signatures = signingInfo?.apkContentsSigners
            // With no signing info or an empty signer array there is nothing to hash.
            if (signatures.isNullOrEmpty()) return "unknown"
            
            val signature = signatures[0]
            val md = MessageDigest.getInstance("SHA-256")
            val digest = md.digest(signature.toByteArray())
            return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get cert hash", e)
            return "unknown"
        }
    }

    private fun initSdk() {
        log("[THRALLVISION] sdkInit start")
        try {
            Wearables.initialize(applicationContext)
            sdkInitialized = true
            log("[THRALLVISION] sdkInit pass")
            
            // Listen for registration changes
            serviceScope.launch {
                Wearables.registrationState.collect { state ->
                    latestRegistrationState = state
                    log("[THRALLVISION] registrationState=$state")
                }
            }
            
            // Listen for devices
            serviceScope.launch {
                Wearables.devices.collect { devices ->
                    discoveredDevices = devices
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable also covers errors such as a missing native or SDK class, and
            // leaves every later step refused.
            sdkInitialized = false
            log("[THRALLVISION] sdkInit fail throwable=${e.javaClass.name} message=${e.message}")
        }
    }

    private fun checkRegistrationState() {
        log("[THRALLVISION] registrationState start")
        if (!sdkInitialized) {
            log("[THRALLVISION] registrationState check aborted: SDK not initialized")
            return
        }
        
        // This is the cached value from the collector, not a fresh query, so it can lag a change
        // still in flight.
        val state = latestRegistrationState
        log("[THRALLVISION] registrationState=$state")
        log("[THRALLVISION] isRegistered=${state == RegistrationState.REGISTERED}")
    }

    private fun listDevices() {
        log("[THRALLVISION] listDevices start")
        if (!sdkInitialized) {
            log("[THRALLVISION] listDevices check aborted: SDK not initialized")
            return
        }
        
        val devices = discoveredDevices
        log("[THRALLVISION] deviceCount=${devices.size}")
        
        devices.forEachIndexed { index, deviceId ->
            val device = Wearables.devicesMetadata[deviceId]?.value
            val name = device?.name ?: "unknown"
            val type = device?.deviceType?.name ?: "unknown"
            
            // uuid and stableId both print the same identifier string.
            log("[THRALLVISION] device index=$index name=$name type=$type uuid=$deviceId ble=n/a stableId=${deviceId.toString()}")
        }
    }

    private fun createSession() {
        if (!sdkInitialized) {
            log("[THRALLVISION] createSession aborted: SDK not initialized")
            return
        }
        
        log("[THRALLVISION] createSession start selectedDevice=AutoSelect")
        val selector = AutoDeviceSelector()
        // The selector lets the SDK choose the device; the result is checked twice below, once for
        // success and once for failure.
        val result = Wearables.createSession(selector)
        
        result.onSuccess { session ->
            // A session from an earlier create is stopped before it is replaced.
            activeSession?.stop()
            activeSession = session
            log("[THRALLVISION] createSession returned=pending")
            
            // Cancelling the old collector means only the newest session's states are logged and
            // written into currentState.
            sessionJob?.cancel()
            // A local variable shared by the state collector and the stability check, so each
            // session is judged only on its own states.
            var currentState: DeviceSessionState? = null
            
            sessionJob = serviceScope.launch {
                session.state.collect { state ->
                    currentState = state
                    log("Service Session state: $state")
                }
            }
            
            session.start()
            log("[THRALLVISION] createSession stabilityCheck start stabilityMs=$STABILITY_CHECK_MS")
            
            val startTimeMs = System.currentTimeMillis()
            // Example: if the session reaches STARTED and is still STARTED when the 5000 ms delay
            // ends, the line logs stableSuccess=true, with the measured time at 5000 or a little
            // more, such as 5003.
            serviceScope.launch {
                delay(STABILITY_CHECK_MS)
                val endTimeMs = System.currentTimeMillis()
                val actualMs = endTimeMs - startTimeMs
                
                if (currentState == DeviceSessionState.STARTED) {
                    log("[THRALLVISION] createSession stableSuccess=true stabilityMs=$actualMs")
                } else {
                    // A null state means no state was collected during the wait.
                    val stateStr = currentState?.toString() ?: "SESSION_INACTIVE"
                    log("[THRALLVISION] createSession stableSuccess=false reason=$stateStr stabilityMs=$actualMs")
                }
            }
        }
        
        // A failed result must hold a DatException; anything else reaches error(), which throws an
        // IllegalStateException.
        result.exceptionOrNull()?.let { failure ->
            val datEx = failure as? DatException
                ?: error("Failed DatResult must contain a DatException")
            val underlyingCause = datEx.cause
            val extractedError = datEx.error
            
            // The message comes from the SDK error's description, then the cause's message, then
            // the text "unknown".
            val errorMsg = extractedError.description ?: underlyingCause?.message ?: "unknown"
            val exName = underlyingCause?.javaClass?.name ?: "SDKError"
            
            log("[THRALLVISION] createSession returned=failure exception=$exName message=$errorMsg")
            log("[THRALLVISION] createSession stableSuccess=false reason=CREATE_FAILURE stabilityMs=0")
        }
    }

    private fun startVideoFrames() {
        // The activity's session (MainActivity.activeSession) serves when this service made none.
        val session = activeSession ?: MainActivity.activeSession ?: run {
            log("No active session. Please Create Session first.")
            return
        }

        log("[THRALLVISION] videoStart start")
        // The frame counter starts again at zero each time video is started.
        frameCount = 0
        
        serviceScope.launch {
            // Asks for low quality at 15 frames per second without compression.
            val config = StreamConfiguration(videoQuality = VideoQuality.LOW, frameRate = 15, compressVideo = false)
            val result = session.addCamera(config)
            
            result.onSuccess { camera ->
                val streamSession = camera.stream
                activeStream = streamSession
                log("[THRALLVISION] videoStart pass")
                
                streamJob?.cancel()
                // Each frame adds one logcat line and one broadcast, so 15 fps gives about 900 of
                // each per minute.
                streamJob = serviceScope.launch {
                    streamSession.videoStream.collect { videoFrame ->
                        frameCount++
                        log("[THRALLVISION] frameReceived count=$frameCount format=I420 width=${videoFrame.width} height=${videoFrame.height} timestamp=${videoFrame.presentationTimeUs}")
                    }
                }
                // The stream is started only after its frame collector has been launched.
                streamSession.start()
            }
            
            // Failure handling matches createSession: DatException is required, and the message
            // has the same fallbacks.
            result.exceptionOrNull()?.let { failure ->
                val datEx = failure as? DatException
                    ?: error("Failed DatResult must contain a DatException")
                val underlyingCause = datEx.cause
                val extractedError = datEx.error
                
                val errorMsg = extractedError.description ?: underlyingCause?.message ?: "unknown"
                val exName = underlyingCause?.javaClass?.name ?: "SDKError"
                
                log("[THRALLVISION] videoStart fail exception=$exName message=$errorMsg")
            }
        }
    }

    /**
     * Collectors are cancelled before their stream or session is stopped, so no more frames or
     * states are logged during shutdown. Only this service's own session is stopped, and every
     * field is set to null so a second call does nothing.
     */
    private fun cleanup() {
        log("Cleaning up active stream/session...")
        streamJob?.cancel()
        streamJob = null
        activeStream?.stop()
        activeStream = null
        
        sessionJob?.cancel()
        sessionJob = null
        activeSession?.stop()
        activeSession = null
        log("Cleanup finished.")
    }

    override fun onDestroy() {
        super.onDestroy()
        // cleanup runs before the scope is cancelled; cancelling then ends the SDK collectors and
        // any pending stability check.
        cleanup()
        serviceScope.cancel()
    }
}
