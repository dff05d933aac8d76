/*
 * Runs the Operator as an Android service whose state lives in an OperatorSessionCoordinator, and
 * reports every state change as a broadcast to this app's own package. Start intents drive it. ARM
 * checks the stored session and microphone permission, promotes the service to the foreground and
 * starts the wake detector. A wake phrase or a TRIGGER_WAKE intent pauses detection and opens a
 * GeminiA2aClient session. That call's teardown resumes detection and returns to ARMED, and DISARM
 * stops everything. Tool calls from the session become command broadcasts for the visible app, and
 * the handlers check the coordinator's state before acting.
 */
package com.obrotix.thrallvision.app.operator

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.obrotix.thrallvision.app.GeminiA2aClient
import com.obrotix.thrallvision.app.SecureSessionStore
import com.obrotix.thrallvision.app.speaker.ThrallSpeaker
import java.util.concurrent.atomic.AtomicBoolean

class OperatorForegroundService : Service() {

    companion object {
        private const val TAG = "OPERATOR-SERVICE"
        /**
         * These three start actions are the only ones onStartCommand handles; any other or missing
         * action ends that start request.
         */
        const val ACTION_ARM = "com.obrotix.thrallvision.app.operator.ACTION_ARM"
        const val ACTION_DISARM = "com.obrotix.thrallvision.app.operator.ACTION_DISARM"
        const val ACTION_TRIGGER_WAKE = "com.obrotix.thrallvision.app.operator.ACTION_TRIGGER_WAKE"
        /**
         * The extra carries OperatorState.name, for example "ARMED", so receivers must map the
         * string back to the enum themselves.
         */
        const val ACTION_OPERATOR_STATE_CHANGED = "com.obrotix.thrallvision.app.operator.ACTION_OPERATOR_STATE_CHANGED"
        const val EXTRA_OPERATOR_STATE = "com.obrotix.thrallvision.app.operator.EXTRA_OPERATOR_STATE"
        /**
         * The extra carries either a bare tool name such as "share_stream" or "navigate_to_role:"
         * followed by a role name.
         */
        const val ACTION_OPERATOR_APP_COMMAND = "com.obrotix.thrallvision.app.operator.ACTION_OPERATOR_APP_COMMAND"
        const val EXTRA_OPERATOR_APP_COMMAND = "com.obrotix.thrallvision.app.operator.EXTRA_OPERATOR_APP_COMMAND"
    }

    /**
     * Public so that a bound client holding LocalBinder.getService() can reach the same state
     * machine the service drives.
     */
    val coordinator = OperatorSessionCoordinator()
    /**
     * Set only while an activation's A2A session exists. It is replaced on each wake and set to
     * null when the call ends or the operator disarms.
     */
    private var a2aClient: GeminiA2aClient? = null
    /**
     * Both lateinit fields are assigned in onCreate, and onDestroy uses them unconditionally.
     */
    private lateinit var speaker: ThrallSpeaker
    private lateinit var wakeDetector: OperatorWakeDetector
    /**
     * Lets handleA2aCallEnded process one call end per activation, even when onTeardownComplete
     * and a TEARDOWN_COMPLETE state both arrive. It is reset to false at the start of each
     * activation.
     */
    private val isHandlingCallEnded = AtomicBoolean(false)

    inner class LocalBinder : Binder() {
        fun getService(): OperatorForegroundService = this@OperatorForegroundService
    }
    private val binder = LocalBinder()

    override fun onCreate() {
        super.onCreate()
        // Built here rather than at field initialisation because the service's Context is not
        // attached until onCreate.
        speaker = ThrallSpeaker(this)
        wakeDetector = OperatorWakeDetector(
            context = this,
            onLog = { Log.i(TAG, it) },
            onWakePhraseDetected = {
                onWakePhraseDetected()
            }
        )
    }

    private fun broadcastOperatorState(state: OperatorState) {
        val intent = Intent(ACTION_OPERATOR_STATE_CHANGED).apply {
            // setPackage restricts delivery to receivers inside this app's own package.
            setPackage(packageName)
            putExtra(EXTRA_OPERATOR_STATE, state.name)
        }
        sendBroadcast(intent)
        Log.i(TAG, "[OPERATOR-SERVICE] Broadcast operator state=${state.name}")
    }

    private fun dispatchAppCommand(command: String) {
        val intent = Intent(ACTION_OPERATOR_APP_COMMAND).apply {
            setPackage(packageName)
            putExtra(EXTRA_OPERATOR_APP_COMMAND, command)
        }
        sendBroadcast(intent)
        Log.i(TAG, "[OPERATOR-SERVICE] Dispatched visible-app command: $command")
    }

    override fun onBind(intent: Intent?): IBinder? {
        val store = SecureSessionStore(this)
        // Without an authenticated session, returning null gives the binding client no interface,
        // and stopSelf is requested.
        if (!store.hasAuthenticatedSession()) {
            Log.w(TAG, "[OPERATOR-SERVICE] Bind rejected: authenticated session required.")
            stopSelf()
            return null
        }
        Log.i(TAG, "[OPERATOR-SERVICE] Service bound.")
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.i(TAG, "[OPERATOR-SERVICE] onStartCommand action=$action startId=$startId")

        when (action) {
            ACTION_ARM -> {
                handleArm(startId)
            }
            ACTION_DISARM -> {
                handleDisarm(startId)
            }
            ACTION_TRIGGER_WAKE -> {
                Log.i(TAG, "[OPERATOR-SERVICE] External trigger requested.")
                // An external trigger passes the same ARMED check as a detected phrase, so it does
                // nothing unless the operator is armed. This start request is not stopped.
                onWakePhraseDetected()
            }
            else -> {
                Log.i(TAG, "[OPERATOR-SERVICE] Null or unknown intent action ($action). Stopping service request $startId.")
                // stopSelfResult only stops the service when startId is the most recent start
                // request, so a stray older intent cannot end a newer ARM.
                stopSelfResult(startId)
            }
        }

        // START_NOT_STICKY means that if the system kills the service, it is not recreated with a
        // null intent, and arming has to be requested again.
        return START_NOT_STICKY
    }

    private fun handleArm(startId: Int) {
        // The checks run in a fixed order: session, stale ERROR, duplicate, other states,
        // permission, and then the coordinator transition.
        val store = SecureSessionStore(this)
        if (!store.hasAuthenticatedSession()) {
            Log.w(TAG, "[OPERATOR-SERVICE] ARM rejected: authenticated session required.")
            coordinator.reportError("Authenticated ThrallVISION session required to arm Operator.")
            broadcastOperatorState(OperatorState.ERROR)
            stopSelfResult(startId)
            return
        }

        // An ERROR left by an earlier refused ARM (e.g. no microphone permission yet) does not
        // block this one.
        if (coordinator.currentState == OperatorState.ERROR) coordinator.recoverToOff()
        // The state is re-read after the possible recovery, so the checks below see it as
        // recoverToOff left it.
        val currentState = coordinator.currentState
        if (currentState == OperatorState.ARMED || currentState == OperatorState.ARMING) {
            Log.i(TAG, "[OPERATOR-SERVICE] Already armed or arming ($currentState). Duplicate ARM ignored.")
            // This returns without stopSelfResult so that a repeated ARM does not stop the service
            // that is already armed.
            return
        }

        // Any other state, such as ACTIVE during a call or DISARMING, refuses the ARM and ends
        // only this start request.
        if (currentState != OperatorState.OFF) {
            Log.w(TAG, "[OPERATOR-SERVICE] Cannot arm from state $currentState.")
            stopSelfResult(startId)
            return
        }

        // Verify RECORD_AUDIO perm
        val hasRecordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Checked before the foreground promotion, which declares the microphone type.
        if (!hasRecordAudio) {
            Log.e(TAG, "[OPERATOR-SERVICE] RECORD_AUDIO permission missing. Arming blocked.")
            coordinator.reportError("Microphone permission (RECORD_AUDIO) is required to arm Operator.")
            broadcastOperatorState(OperatorState.ERROR)
            stopSelfResult(startId)
            return
        }

        val transitionResult = coordinator.requestArm()
        if (transitionResult is OperatorTransitionResult.Success) {
            Log.i(TAG, "[OPERATOR-SERVICE] State transition OFF -> ARMING. Promoting to foreground service...")
            broadcastOperatorState(OperatorState.ARMING)
            val notification = OperatorNotificationFactory.buildArmedNotification(this)
            
            try {
                // On SDK 30 and above the microphone type is declared; for example, SDK 34 passes
                // FOREGROUND_SERVICE_TYPE_MICROPHONE, while SDK 29 passes 0, meaning no type.
                val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    0
                }
                ServiceCompat.startForeground(this, OperatorNotificationFactory.NOTIFICATION_ID, notification, fgsType)
                
                // ARMED is confirmed and the detector started only after startForeground returns,
                // so if startForeground throws, the detector is not started.
                val armComplete = coordinator.confirmArmed()
                Log.i(TAG, "[OPERATOR-SERVICE] State transition ARMING -> ARMED (result=$armComplete). Starting background keyword detector.")
                broadcastOperatorState(OperatorState.ARMED)
                wakeDetector.startListening()
            } catch (e: Exception) {
                // The coordinator is left in ERROR here, and the next ARM clears it through
                // recoverToOff before its checks run.
                Log.e(TAG, "[OPERATOR-SERVICE] Exception during startForeground: ${e.message}", e)
                coordinator.reportError("Failed to start foreground notification: ${e.message}")
                broadcastOperatorState(OperatorState.ERROR)
                
                // Safe recovery to stopped service state
                try {
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                } catch (ex: Exception) {}
                
                stopSelfResult(startId)
            }
        } else {
            // Any result other than Success from requestArm ends this start request without a
            // broadcast.
            Log.w(TAG, "[OPERATOR-SERVICE] requestArm rejected: $transitionResult")
            stopSelfResult(startId)
        }
    }

    private fun onWakePhraseDetected() {
        Log.i(TAG, "[OPERATOR-SERVICE] Wake phrase detected! Current state: ${coordinator.currentState}")
        // Only ARMED accepts a wake, so phrases heard during ACTIVATING or ACTIVE, or repeated
        // triggers, do not open a second session.
        if (coordinator.currentState != OperatorState.ARMED) {
            Log.w(TAG, "[OPERATOR-SERVICE] Wake phrase ignored: Not in ARMED state (${coordinator.currentState}).")
            return
        }

        val sessionStore = SecureSessionStore(this)
        val token = sessionStore.getAuthToken().orEmpty()
        val partyId = sessionStore.getAuthenticatedPartyId()
        // A missing token or party id leaves the state ARMED and the detector running; orEmpty
        // turns a null token into a blank one.
        if (token.isBlank() || partyId == null) {
            Log.w(TAG, "[OPERATOR-SERVICE] Wake activation rejected: no authenticated ThrallVISION token. Remaining ARMED.")
            return
        }

        // Re-enables call-end handling for this new activation.
        isHandlingCallEnded.set(false)

        // 1. Transition to ACTIVATING
        val sessionId = "OPERATOR-A2A-${System.currentTimeMillis()}"
        val transitionResult = coordinator.beginActivation(sessionId)
        if (transitionResult !is OperatorTransitionResult.Success) {
            Log.w(TAG, "[OPERATOR-SERVICE] beginActivation rejected: $transitionResult")
            return
        }
        broadcastOperatorState(OperatorState.ACTIVATING)

        // 2. Pause wake listening, start A2A session
        wakeDetector.pause()

        // The URL comes from the "operator_ws_url" preference, with a fixed fallback when none is
        // stored.
        val a2aUrl = getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE).getString("operator_ws_url", null) ?: "ws://127.0.0.1:5065/api/ws-operator"
        Log.i(TAG, "[OPERATOR-SERVICE] Connecting A2A session: $a2aUrl")

        // Any leftover client is disconnected before the field is overwritten, so the earlier
        // session is not left open without a reference to it.
        a2aClient?.disconnect()
        a2aClient = GeminiA2aClient(
            context = this,
            onLog = { msg -> Log.i(TAG, msg) },
            onStateChanged = { state ->
                Log.i(TAG, "[OPERATOR-SERVICE] A2A State: $state")
                when (state) {
                    "CONNECTED", "IN_CALL" -> {
                        // Only the first CONNECTED or IN_CALL seen while ACTIVATING moves the
                        // state to ACTIVE; later ones arriving in ACTIVE change nothing.
                        if (coordinator.currentState == OperatorState.ACTIVATING) {
                            Log.i(TAG, "[OPERATOR-SERVICE] Operator connected.")
                            coordinator.confirmActive()
                            broadcastOperatorState(OperatorState.ACTIVE)
                        }
                    }
                    "TEARDOWN_COMPLETE" -> {
                        handleA2aCallEnded()
                    }
                }
            },
            onToolCall = { functionName ->
                Log.i(TAG, "[OPERATOR-SERVICE] Tool call received in background service: $functionName")
                when (functionName) {
                    "start_pov_stream" -> {
                        dispatchAppCommand(functionName)
                    }
                    "stop_pov_stream" -> {
                        dispatchAppCommand(functionName)
                    }
                    "accept_pending_mission" -> {
                        dispatchAppCommand(functionName)
                    }
                    "decline_pending_mission" -> {
                        dispatchAppCommand(functionName)
                    }
                    "share_stream" -> {
                        dispatchAppCommand(functionName)
                    }
                    "end_call" -> {
                        Log.i(TAG, "[OPERATOR-SERVICE] end_call tool requested by model. Draining farewell playback...")
                        // Waiting for playback to drain lets the farewell audio finish. The call
                        // end then arrives through onTeardownComplete or TEARDOWN_COMPLETE.
                        a2aClient?.disconnectAfterPlaybackDrain()
                    }
                }
            },
            onTeardownComplete = {
                handleA2aCallEnded()
            },
            standbyOnSilence = true,
            onToolCallWithResponse = { functionName, callId, args, respond ->
                Log.i(TAG, "[OPERATOR-SERVICE] Tool call with response received in background service: $functionName (id=$callId)")
                when (functionName) {
                    "navigate_to_role" -> {
                        // A null args gives null from the safe call and "" from orEmpty. A role of
                        // "medic" sends the command "navigate_to_role:medic".
                        val role = args?.optString("role_name").orEmpty()
                        if (role.isNotBlank()) {
                            dispatchAppCommand("navigate_to_role:$role")
                            respond(true, "Navigating user to $role dashboard.")
                        } else {
                            respond(false, "Missing role_name parameter.")
                        }
                    }
                    "start_pov_stream" -> {
                        dispatchAppCommand(functionName)
                        respond(true, "Action initiated.")
                    }
                    "stop_pov_stream" -> {
                        dispatchAppCommand(functionName)
                        respond(true, "Action initiated.")
                    }
                    "accept_pending_mission" -> {
                        dispatchAppCommand(functionName)
                        respond(true, "Action initiated.")
                    }
                    "decline_pending_mission" -> {
                        dispatchAppCommand(functionName)
                        respond(true, "Action initiated.")
                    }
                    "share_stream" -> {
                        dispatchAppCommand(functionName)
                        respond(true, "Action initiated.")
                    }
                    "end_call" -> {
                        // The reply is issued before the drained disconnect is requested.
                        respond(true, "Call ending.")
                        a2aClient?.disconnectAfterPlaybackDrain()
                    }
                    else -> {
                        respond(false, "Unknown local function: $functionName")
                    }
                }
            }
        )

        val prefs = getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        // Null when no offer is stored; it is passed to connect unchanged.
        val pendingOfferId = prefs.getString("pending_mission_offer_id", null)

        // Connect is called last, after all the callbacks above are wired in.
        a2aClient?.connect(a2aUrl, token, pendingOfferId)
    }

    // Called when A2A client signals call end
    private fun handleA2aCallEnded() {
        val currentState = coordinator.currentState
        Log.i(TAG, "[OPERATOR-SERVICE] handleA2aCallEnded invoked. currentState=$currentState")

        // Do not alter state or restart listening if we are intentionally disarming or off
        if (currentState == OperatorState.DISARMING || currentState == OperatorState.OFF) {
            Log.i(TAG, "[OPERATOR-SERVICE] Service is in state $currentState. Staying OFF, not returning to ARMED.")
            // During a disarm the client is only set to null, and the state and detector are left
            // as handleDisarm set them.
            a2aClient = null
            return
        }

        // Use atomic compareAndSet to prevent processing call end multiple times
        if (!isHandlingCallEnded.compareAndSet(false, true)) {
            Log.i(TAG, "[OPERATOR-SERVICE] handleA2aCallEnded already processing or completed. Ignoring duplicate.")
            return
        }
        
        // Only the first call end of an activation gets past the compareAndSet to clear the client
        // and move the state.
        a2aClient = null

        // ACTIVATING is included so that a session which tears down before connecting still
        // returns to ARMED.
        if (currentState == OperatorState.ACTIVE || currentState == OperatorState.ACTIVATING) {
            // Transition back to RETURNING_TO_ARMED then ARMED
            coordinator.beginReturnToArmed()
            broadcastOperatorState(OperatorState.RETURNING_TO_ARMED)
            
            // Resume wake detection
            wakeDetector.resume()
            
            coordinator.confirmReturnedToArmed()
            broadcastOperatorState(OperatorState.ARMED)
            Log.i(TAG, "[OPERATOR-SERVICE] Successfully returned to ARMED after hardware teardown. Wake detector listening.")
        } else if (currentState == OperatorState.ERROR) {
            coordinator.recoverToArmed()
            broadcastOperatorState(OperatorState.ARMED)
            wakeDetector.resume()
        }
    }

    // Called from DISARM intent
    private fun handleDisarm(startId: Int) {
        val currentState = coordinator.currentState
        Log.i(TAG, "[OPERATOR-SERVICE] Disarming operator from state $currentState (startId=$startId)...")

        // The detector is stopped first, whatever the current state is.
        wakeDetector.stop()

        if (currentState == OperatorState.OFF) {
            Log.i(TAG, "[OPERATOR-SERVICE] Already OFF. Defensive foreground removal & stopping.")
            broadcastOperatorState(OperatorState.OFF)
            try {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            } catch (e: Exception) {}
            stopSelfResult(startId)
            return
        }

        if (currentState == OperatorState.DISARMING) {
            // A state left in DISARMING is finished to OFF before the service stops.
            coordinator.confirmOff()
            broadcastOperatorState(OperatorState.OFF)
            try {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            } catch (e: Exception) {}
            stopSelfResult(startId)
            return
        }

        if (currentState == OperatorState.ERROR) {
            coordinator.recoverToOff()
        } else {
            // If requestDisarm does not return Success, no DISARMING is broadcast, but OFF is
            // still broadcast below and the service stops.
            val transitionResult = coordinator.requestDisarm()
            if (transitionResult is OperatorTransitionResult.Success) {
                broadcastOperatorState(OperatorState.DISARMING)
                // Disarm completes to OFF instantly
                coordinator.confirmOff()
            }
        }

        broadcastOperatorState(OperatorState.OFF)
        // The client is disconnected after the state has reached OFF, so a teardown callback it
        // fires takes the early return in handleA2aCallEnded.
        a2aClient?.disconnect()
        a2aClient = null

        // Terminate the foreground service
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            Log.e(TAG, "[OPERATOR-SERVICE] Error stopping foreground: ${e.message}")
        }
        Log.i(TAG, "[OPERATOR-SERVICE] Operator disarmed and returned to OFF state. Stopping self.")
        stopSelfResult(startId)
    }

    override fun onDestroy() {
        Log.i(TAG, "[OPERATOR-SERVICE] onDestroy()")
        // The detector, client and speaker are released before the coordinator is forced to OFF.
        wakeDetector.release()
        a2aClient?.disconnect()
        speaker.shutdown()
        
        // Safety overrides on destroy
        val currentState = coordinator.currentState
        // ERROR is recovered directly, while any other state other than OFF goes through
        // requestDisarm and then confirmOff. OFF is broadcast in every case.
        if (currentState == OperatorState.ERROR) {
            coordinator.recoverToOff()
        } else if (currentState != OperatorState.OFF) {
            coordinator.requestDisarm()
            coordinator.confirmOff()
        }
        broadcastOperatorState(OperatorState.OFF)
    }
}
