/*
 * Turns key presses from a hardware remote into spoken feedback and app commands. Key events
 * arrive in onKeyEvent. When the thrallbaton_enabled preference is set, it hands them to a
 * ThrallInputController and swallows a fixed set of key codes. The controller reports semantic
 * events to the listener registered in onServiceConnected. That listener rebroadcasts each event,
 * then dispatches a command, starts the operator service, or drives a small collection state
 * (eCommandState, eCommandList, captureType) that gathers macro numbers and sends them together on
 * submit. Key profiles are parsed from stored JSON at connect time and reloaded whenever that
 * preference changes.
 */
package com.obrotix.thrallvision.app.input

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.obrotix.thrallvision.app.SecureSessionStore
import com.obrotix.thrallvision.app.operator.OperatorForegroundService
import com.obrotix.thrallvision.app.speaker.ThrallSpeaker
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class ThrallAccessibilityService : AccessibilityService() {

    private lateinit var inputController: ThrallInputController
    private lateinit var speaker: ThrallSpeaker
    private lateinit var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener

    /**
     * Either IDLE or AWAITING_MACROS. While it is AWAITING_MACROS, completed macro sequences are
     * stored instead of executed, until MACRO_SUBMIT sets it back to IDLE.
     */
    private var eCommandState = "IDLE"
    /**
     * Holds the payloads of MACRO_SEQUENCE_COMPLETE gathered during collection. It is cleared
     * whenever collection starts or is submitted, so one upload carries only one round.
     */
    private val eCommandList = mutableListOf<String>()
    /**
     * Set to image, video or live by the event that started collection, and used in the upload
     * command name. For example, video gives upload_evidence_video:...
     */
    private var captureType = ""

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.i(TAG, "ThrallAccessibilityService Connected")

        speaker = ThrallSpeaker(this)
        // The controller must exist before loadDynamicBatonProfiles runs, because that method
        // passes the parsed list into it.
        inputController = ThrallInputController()

        // Load the stored profiles
        loadDynamicBatonProfiles()

        // Reload the profiles whenever the stored profile JSON changes
        prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "baton_profile_json" -> loadDynamicBatonProfiles()
            }
        }
        // SharedPreferences holds change listeners only weakly, so keeping the listener in a field
        // keeps it alive and lets onDestroy unregister the same instance.
        val prefs = getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)

        inputController.addListener(object : ThrallInputListener {
            override fun onInputEvent(event: ThrallInputEvent, payload: String?) {
                Log.i(TAG, "InputEvent received: $event (payload: $payload)")

                // Broadcast the raw event
                val intent = Intent("com.obrotix.thrallvision.app.SOFABATON_EVENT").apply {
                    // The broadcast is limited to this app's package and is sent before the
                    // enabled check below.
                    setPackage(packageName)
                    putExtra("eventName", event.name)
                    putExtra("payload", payload)
                }
                sendBroadcast(intent)

                // Ignore events while the integration is disabled
                val prefs = getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
                // The setting is read again for every event rather than cached, so toggling it
                // takes effect on the next event.
                val isEnabled = prefs.getBoolean("thrallbaton_enabled", false)

                if (!isEnabled) {
                    Log.i(TAG, "Ignored event. ThrallBATON Integration is disabled.")
                    return
                }

                // Our Custom Mapping Logic
                when (event) {
                    ThrallInputEvent.SNAP_IMAGE -> {
                        speaker.speak("Snap Image")
                        dispatchAppCommand("snap_image")
                    }
                    ThrallInputEvent.OPERATOR_TRIGGER -> {
                        // This event starts the operator service with a wake action instead of
                        // broadcasting a command, and gives no speech.
                        val intent = Intent(this@ThrallAccessibilityService, OperatorForegroundService::class.java).apply {
                            action = "com.obrotix.thrallvision.app.operator.ACTION_TRIGGER_WAKE"
                        }
                        startService(intent)
                    }
                    ThrallInputEvent.MARK_EVENT -> {
                        speaker.speak("Mark Event")
                        dispatchAppCommand("mark_event")
                    }
                    ThrallInputEvent.CAPTURE_EVIDENCE -> {
                        // Voice prompt, then start collecting eCommands
                        speaker.speak("add eCommands (macros)")
                        // CAPTURE_EVIDENCE and STOP_VIDEO both restart collection, discard any
                        // numbers gathered so far and tag the later upload as image or video.
                        eCommandState = "AWAITING_MACROS"
                        eCommandList.clear()
                        captureType = "image"

                        dispatchAppCommand("capture_evidence")
                    }
                    ThrallInputEvent.START_VIDEO -> {
                        speaker.speak("Video started")
                        dispatchAppCommand("start_video")
                    }
                    ThrallInputEvent.STOP_VIDEO -> {
                        // Voice prompt, then start collecting eCommands
                        speaker.speak("add eCommands (macros)")
                        eCommandState = "AWAITING_MACROS"
                        eCommandList.clear()
                        captureType = "video"

                        dispatchAppCommand("stop_video")
                    }
                    ThrallInputEvent.MACRO_PREFIX -> {
                        // A prefix during an active collection is ignored, so it keeps the capture
                        // type set by an earlier image or video trigger.
                        if (eCommandState != "AWAITING_MACROS") {
                            speaker.speak("add eCommands")
                            eCommandState = "AWAITING_MACROS"
                            eCommandList.clear()
                            captureType = "live" // Defaulting to live if no video/image trigger preceded it
                        }
                    }
                    ThrallInputEvent.MACRO_SUBMIT -> {
                        if (eCommandState == "AWAITING_MACROS") {
                            speaker.speak("your commands are being sent and executed by your ThrallVISION agent.")
                            // Example: payloads 3 then 12 with captureType video produce
                            // upload_evidence_video:3,12. With nothing collected, the list after
                            // the colon is empty.
                            val finalCommands = eCommandList.joinToString(",")

                            // Send the collected eCommands
                            dispatchAppCommand("upload_evidence_$captureType:$finalCommands")

                            // Clean up
                            eCommandState = "IDLE"
                            eCommandList.clear()
                        } else {
                            // Outside collection, a submit only speaks and sends nothing.
                            speaker.speak("Acknowledged")
                        }
                    }
                    // Mission and mock events only speak; they change no state and dispatch
                    // nothing.
                    ThrallInputEvent.MISSION_PREVIOUS -> speaker.speak("Previous Mission")
                    ThrallInputEvent.MISSION_NEXT -> speaker.speak("Next Mission")
                    ThrallInputEvent.DPAD_LEFT_MOCK -> speaker.speak("D Pad Left unmapped")
                    ThrallInputEvent.DPAD_RIGHT_MOCK -> speaker.speak("D Pad Right unmapped")
                    ThrallInputEvent.MEDIA_REWIND_MOCK -> speaker.speak("Rewind unmapped")
                    ThrallInputEvent.MEDIA_FAST_FORWARD_MOCK -> speaker.speak("Fast Forward unmapped")
                    ThrallInputEvent.VOLUME_UP_MOCK -> speaker.speak("Volume Up unmapped")
                    ThrallInputEvent.VOLUME_DOWN_MOCK -> speaker.speak("Volume Down unmapped")
                    ThrallInputEvent.VOLUME_MUTE_MOCK -> speaker.speak("Mute unmapped")
                    ThrallInputEvent.BACK_BUTTON_MOCK -> speaker.speak("Back button unmapped")
                    ThrallInputEvent.ACKNOWLEDGE -> {
                        // Stay silent while eCommands are being collected
                        if (eCommandState != "AWAITING_MACROS") {
                            speaker.speak("Acknowledged")
                        }
                    }
                    // Collect or execute a completed macro
                    ThrallInputEvent.MACRO_SEQUENCE_COMPLETE -> {
                        // The same event either stores or runs, depending on state. During
                        // collection the payload is stored (a null payload is spoken but not
                        // stored); otherwise it is looked up and run at once by executeMacro.
                        if (eCommandState == "AWAITING_MACROS") {
                            // SILENT SCRIBE MODE: Just speak the number and store it
                            speaker.speak("eCommand $payload")
                            payload?.let { eCommandList.add(it) }
                        } else {
                            // LIVE EXECUTION MODE
                            speaker.speak("Executing macro $payload")
                            executeMacro(payload)
                        }
                    }

                    else -> Log.i(TAG, "Unhandled hardware event: $event")
                }
            }
        })
    }

    private fun executeMacro(keystroke: String?) {
        // The lookup URL is built from the signed-in party id (0 when there is none), the stored
        // device id ("unknown" when unset) and the encoded key sequence.
        val partyId = SecureSessionStore(this).getAuthenticatedPartyId() ?: 0L
        val prefs = getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        val macroSN = prefs.getString("selected_device_stable_id", "unknown")
        val url = "${prefs.getString("thrallbaton_url", null) ?: "https://api.example"}/api/ThrallBaton/GetKP7Command?partyId=$partyId&serialNumber=${Uri.encode(macroSN)}&commandSequence=${Uri.encode(keystroke)}"

        // Use a background thread to hit the network
        Thread {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url(url).build()
                // A non-success status, a blank body or a missing actionURL (optString then gives
                // an empty string) ends the thread with no action. Any exception, including
                // malformed JSON, is only logged.
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val bodyString = response.body?.string()
                    if (!bodyString.isNullOrBlank()) {
                        val json = JSONObject(bodyString)
                        val actionUrl = json.optString("actionURL")

                        if (actionUrl.isNotEmpty()) {
                            Log.i(TAG, "Executing macro action: $actionUrl")

                            // HTTP actions are requested directly; anything else is dispatched as an app command.
                            if (actionUrl.startsWith("http")) {
                                client.newCall(Request.Builder().url(actionUrl).build()).execute().close()
                            } else {
                                dispatchAppCommand(actionUrl)
                            }
                        }
                    }
                } else {
                    response.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Macro execution failed: ${e.message}")
            }
        }.start()
    }

    private fun dispatchAppCommand(command: String) {
        // Every app command uses one broadcast action with the command text in an extra,
        // restricted to this package.
        val intent = Intent("com.obrotix.thrallvision.app.operator.ACTION_OPERATOR_APP_COMMAND").apply {
            setPackage(packageName)
            putExtra("com.obrotix.thrallvision.app.operator.EXTRA_OPERATOR_APP_COMMAND", command)
        }
        sendBroadcast(intent)
        Log.i(TAG, "Dispatched visible-app command: $command")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // We predominantly use onKeyEvent, but standard accessibility events can be caught here if needed
    }

    /**
     * When the integration is disabled, keys go straight to the system and the controller never
     * sees them.
     */
    override fun onKeyEvent(event: KeyEvent): Boolean {
        val prefs = getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        val isEnabled = prefs.getBoolean("thrallbaton_enabled", false)

        if (!isEnabled) {
            return super.onKeyEvent(event)
        }

        // Pass to our headless logic controller
        inputController.handleKeyEvent(event)

        // Intercept keys so they don't trigger system defaults
        val code = event.keyCode
        // The check ignores the event's action, so both key-down and key-up of a listed code are
        // consumed. Unlisted codes still go on to the system.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ENTER ||
            code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_RECORD ||
            code == KeyEvent.KEYCODE_VOLUME_MUTE
            || code in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 // 7 to 16
            || code in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_VOLUME_DOWN // 19 to 25
            || code in KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE..KeyEvent.KEYCODE_MEDIA_FAST_FORWARD // 85 to 90
            || code in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9) { // 144 to 153

            // We return true to CONSUME the event (prevent Android from handling it natively)
            return true
        }
        return super.onKeyEvent(event)
    }

    private fun loadDynamicBatonProfiles() {
        val prefs = getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        // A missing preference defaults to an empty array, which yields an empty profile list.
        val jsonString = prefs.getString("baton_profile_json", "[]") ?: "[]"

        try {
            // keyCode and semanticEvent are required, and a missing one throws. The whole load is
            // then abandoned, so the controller is not given a partial list.
            val array = JSONArray(jsonString)
            val profiles = mutableListOf<ThrallBatonProfile>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // isNull is true for an absent key as well as an explicit null, so an optional
                // field left out becomes null.
                profiles.add(
                    ThrallBatonProfile(
                        keyCode = obj.getInt("keyCode"),
                        scanCode = if (obj.isNull("scanCode")) null else obj.getInt("scanCode"),
                        semanticEvent = obj.getString("semanticEvent"),
                        description = if (obj.isNull("description")) null else obj.getString("description")
                    )
                )
            }
            // The full list is handed over in one call, only after every entry has parsed.
            inputController.setDynamicProfiles(profiles)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse dynamic baton profiles: ${e.message}")
        }
    }

    override fun onInterrupt() {
        Log.i(TAG, "Accessibility Service Interrupted")
    }

    override fun onDestroy() {
        super.onDestroy()
        speaker.shutdown() // Clean up Native TTS

        // Clean up listener to prevent memory leaks
        val prefs = getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        // This must be the same instance that was registered in onServiceConnected, or the
        // registration stays in place.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
    }

    companion object {
        private const val TAG = "ThrallAccessService"
    }
}
