/*
 * Wraps two SignalR hub clients, a main telemetry hub and a LiveLink hub, plus an OkHttp client
 * that posts video frames. connect() builds the main hub from a server URL, registers every
 * server-to-client handler, and starts it. On a successful start it binds the party and sends
 * RegisterParty, and it also starts the LiveLink hub at the same root URL without waiting.
 * Incoming messages are forwarded to nullable callback fields, which are read when each message
 * arrives. Outgoing methods mostly send only while the main hub is CONNECTED, and some also
 * require the caller's party to equal boundPartyId; disconnect(), which connect() also calls
 * before replacing a client, clears that binding and the stored token.
 */
package com.obrotix.thrallvision.app

import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import io.reactivex.rxjava3.core.Single
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * connect() catches exceptions and reports them through onLog and onComplete(false) instead of
 * throwing; every status message, including failures, goes to onLog.
 */
class SignalRManager(private val onLog: (String) -> Unit) {
    /**
     * Main hub client, replaced on each fresh connect and set to null by disconnect(), so start
     * callbacks can compare against it to detect that they belong to a stale client.
     */
    private var hubConnection: HubConnection? = null
    /**
     * Second hub client for LiveLink messages, built at the root URL plus /livelinkhub right after
     * the main hub's start is requested.
     */
    private var liveLinkHubConnection: HubConnection? = null

    /**
     * Fallback bearer token for both hubs' token lookups and the only token sendVideoFrame uses;
     * set by connect() and updateAuthToken(), cleared by disconnect().
     */
    private var currentAccessToken: String? = null
    /**
     * Party the current main connection registered for, set only once start succeeds and the
     * connection is still current; joinSession, sendGpsLocation and both broadcast methods compare
     * against it.
     */
    private var boundPartyId: Long? = null
    /**
     * When set and returning non-blank text, takes priority over currentAccessToken whenever a hub
     * evaluates its token Single, so a refreshed token can be supplied without reconnecting.
     */
    var tokenProvider: (() -> String)? = null
    /**
     * Role sent with RegisterParty; setRole() updates it even while disconnected so the next
     * registration uses it.
     */
    private var currentRole: String = "None"
    /**
     * Root server URL without the /telemetryhub suffix; empty until connect() runs, which makes
     * sendVideoFrame return early. disconnect() does not clear it.
     */
    private var baseApiUrl: String = ""
    /**
     * Used only for frame uploads, pinned to HTTP/1.1 with 30-second timeouts and the same Ipv4Dns
     * resolver the hubs get.
     */
    private val httpClient = OkHttpClient.Builder()
        .dns(Ipv4Dns())
        .readTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    /**
     * Blank tokens are ignored so an empty refresh cannot overwrite a working token.
     */
    fun updateAuthToken(newToken: String) {
        if (newToken.isNotBlank()) {
            currentAccessToken = newToken
        }
    }

    /**
     * Reflects the main hub only; LiveLink methods check that client's state separately.
     */
    val isConnected: Boolean
        get() = hubConnection?.connectionState == HubConnectionState.CONNECTED

    // Callbacks for realtime events
    private var telemetryCallback: ((String) -> Unit)? = null
    /**
     * Private callbacks are set through the register methods further down; public ones are
     * assigned directly. Replacing one takes effect for the next message without reconnecting.
     */
    private var watchRequestCallback: ((Long, String) -> Unit)? = null
    private var liveVantageRequestCallback: ((String, String, String) -> Unit)? = null
    /**
     * Both WatchRequestAccepted and ReceiveWatchResponse route the session id into this one
     * callback.
     */
    var watchResponseCallback: ((String) -> Unit)? = null
    var watchDeclinedCallback: ((Long, String) -> Unit)? = null
    private var receiveSmsCommandCallback: ((String, String, String) -> Unit)? = null
    private var superWatcherCommandCallback: ((String) -> Unit)? = null
    var voiceBidCallback: ((String, String, Int, String) -> Unit)? = null
    /**
     * Receives an empty string instead of null when the server sends no reason; billedDurationSecs
     * stays nullable.
     */
    var voiceBidResponseCallback: ((String, String, Int, Int?, String) -> Unit)? = null
    var seeErLocationCallback: ((Long, Double, Double, Boolean, Boolean, String) -> Unit)? = null
    var talkRequestedCallback: ((String, String, Long, String, String, Boolean) -> Unit)? = null
    var talkEndedCallback: ((String, String, Long) -> Unit)? = null
    /**
     * Receives CONNECTING, CONNECTED or DISCONNECTED from connect() and the close handler;
     * CONNECTED is reported only after RegisterParty has been sent.
     */
    var connectionStateCallback: ((HubConnectionState) -> Unit)? = null
    var liveLinkApprovedCallback: ((String) -> Unit)? = null
    var liveLinkDroppedCallback: ((String) -> Unit)? = null
    var forceMuteCallback: (() -> Unit)? = null
    var perceptionResolvedCallback: ((PerceptionResolvedEventDto) -> Unit)? = null

    /**
     * Shares a lock with disconnect() so teardown and rebuild cannot interleave; the start result
     * may arrive after this method returns, outside the lock.
     */
    @Synchronized
    fun connect(
        serverUrl: String,
        partyId: Long,
        role: String,
        authToken: String,
        onComplete: (Boolean) -> Unit
    ) {
        try {
            // Role is stored before validation, so even a rejected call changes what the next
            // registration sends.
            currentRole = role

            // Missing session data, meaning a partyId of 0 or below or a blank token, completes
            // with false without touching any existing connection.
            if (partyId <= 0L || authToken.isBlank()) {
                onLog("SignalR connection rejected: authenticated session required.")
                onComplete(false)
                return
            }

            // A live connection is reused only for the same party; a CONNECTED hub bound to party
            // 7 and asked for party 8 falls through to teardown and reconnect.
            if (
                hubConnection?.connectionState == HubConnectionState.CONNECTED &&
                boundPartyId == partyId
            ) {
                onLog("SignalR already connected for party $partyId.")
                onComplete(true)
                return
            }

            // A connect already in flight is reported as success without checking which party it
            // targets; only the first caller's onComplete later receives the real start result.
            if (hubConnection?.connectionState == HubConnectionState.CONNECTING) {
                onLog("SignalR already connecting for party $partyId.")
                onComplete(true)
                return
            }

            // Any other existing client, such as a DISCONNECTED one or one bound to another party,
            // is torn down first, which also clears boundPartyId and the token before they are set
            // again below.
            if (hubConnection != null) {
                disconnect()
            }

            val hubUrl = if (serverUrl.endsWith("/telemetryhub")) {
                serverUrl
            } else {
                "$serverUrl/telemetryhub"
            }
            baseApiUrl = if (serverUrl.endsWith("/telemetryhub")) {
                serverUrl.removeSuffix("/telemetryhub")
            } else {
                serverUrl
            }
            // Assigned after disconnect() so that its clearing cannot wipe the new token.
            currentAccessToken = authToken
            onLog("Connecting to SignalR Hub at: $hubUrl")
            connectionStateCallback?.invoke(HubConnectionState.CONNECTING)

            // The token callable runs only when the library asks for a token, preferring
            // tokenProvider, then currentAccessToken, then an empty string.
            hubConnection = HubConnectionBuilder.create(hubUrl)
                .setHttpClientBuilderCallback { builder ->
                    builder.dns(Ipv4Dns())
                }
                .withAccessTokenProvider(
                    Single.fromCallable {
                        tokenProvider?.invoke()?.takeIf { it.isNotBlank() } ?: currentAccessToken ?: ""
                    }
                )
                .build()
            // A local copy lets the start callback compare itself with the hubConnection field
            // after a newer connect may have replaced it.
            val connection = hubConnection

            // Register all event listeners before starting the connection.
            connection?.on("ReceiveTelemetry", { _: String, telemetryData: String ->
                telemetryCallback?.invoke(telemetryData)
            }, String::class.java, String::class.java)

            // Boxed javaObjectType classes are passed for Long, Int, Double and Boolean arguments
            // to match the handler lambdas, whose parameters are object types.
            connection?.on("ReceiveWatchRequest", { watcherPartyId: Long, watcherName: String ->
                watchRequestCallback?.invoke(watcherPartyId, watcherName)
            }, Long::class.javaObjectType, String::class.java)

            connection?.on("ReceiveLiveVantageRequest", { requestId: String, roleName: String, createdAt: String ->
                liveVantageRequestCallback?.invoke(requestId, roleName, createdAt)
            }, String::class.java, String::class.java, String::class.java)

            // This message and ReceiveWatchResponse below deliver the same session id to
            // watchResponseCallback.
            connection?.on("WatchRequestAccepted", { sessionId: String ->
                watchResponseCallback?.invoke(sessionId)
            }, String::class.java)

            connection?.on("ReceiveWatchResponse", { sessionId: String ->
                watchResponseCallback?.invoke(sessionId)
            }, String::class.java)

            connection?.on("WatchRequestDeclined", { watcherPartyId: Long, seeerName: String ->
                watchDeclinedCallback?.invoke(watcherPartyId, seeerName)
            }, Long::class.javaObjectType, String::class.java)

            connection?.on("ReceiveSmsCommand", { friendId: String, friendName: String, command: String ->
                receiveSmsCommandCallback?.invoke(friendId, friendName, command)
            }, String::class.java, String::class.java, String::class.java)

            connection?.on("ReceiveSuperWatcherCommand", { commandJson: String ->
                superWatcherCommandCallback?.invoke(commandJson)
            }, String::class.java)

            connection?.on("ReceiveVoiceBid", { bidId: String, watcherName: String, durationSecs: Int, sessionCode: String ->
                voiceBidCallback?.invoke(bidId, watcherName, durationSecs, sessionCode)
            }, String::class.java, String::class.java, Int::class.javaObjectType, String::class.java)

            // A null reason is turned into an empty string here, before the callback sees it.
            connection?.on("ReceiveVoiceBidResponse", { bidId: String, status: String, durationSecs: Int, billedDurationSecs: Int?, reason: String? ->
                voiceBidResponseCallback?.invoke(bidId, status, durationSecs, billedDurationSecs, reason ?: "")
            }, String::class.java, String::class.java, Int::class.javaObjectType, Int::class.javaObjectType, String::class.java)

            connection?.on("ReceiveSeeErLocation", { seeerPartyId: Long, lat: Double, lng: Double, isBroadcasting: Boolean, isAlert: Boolean, role: String ->
                seeErLocationCallback?.invoke(seeerPartyId, lat, lng, isBroadcasting, isAlert, role)
            }, Long::class.javaObjectType, Double::class.javaObjectType, Double::class.javaObjectType, Boolean::class.javaObjectType, Boolean::class.javaObjectType, String::class.java)

            connection?.on("OnTalkRequested", { talkSessionId: String, streamSessionId: String, callerPartyId: Long, callerName: String, conferenceRoom: String, isVideoCall: Boolean ->
                talkRequestedCallback?.invoke(talkSessionId, streamSessionId, callerPartyId, callerName, conferenceRoom, isVideoCall)
            }, String::class.java, String::class.java, Long::class.javaObjectType, String::class.java, String::class.java, Boolean::class.javaObjectType)

            connection?.on("OnTalkEnded", { talkSessionId: String, streamSessionId: String, durationSecs: Long ->
                talkEndedCallback?.invoke(talkSessionId, streamSessionId, durationSecs)
            }, String::class.java, String::class.java, Long::class.javaObjectType)

            // Fires on every close of the main hub, including one caused by disconnect() stopping
            // it, and reports DISCONNECTED; error may be null.
            connection?.onClosed { error ->
                connectionStateCallback?.invoke(HubConnectionState.DISCONNECTED)
                onLog("SignalR: Connection closed. Error: ${error?.message}")
            }

            if (connection == null) {
                onLog("SignalR connection was not created.")
                onComplete(false)
                return
            }

            // start() completes asynchronously; the success branch runs only after the handshake,
            // while LiveLink setup below is triggered immediately without waiting for it.
            connection.start()
                .subscribe(
                    {
                        // Ignore callbacks from an old client that was stopped or
                        // replaced while this WebSocket was negotiating.
                        if (hubConnection !== connection ||
                            connection.connectionState != HubConnectionState.CONNECTED
                        ) {
                            onLog("SignalR registration skipped: connection is no longer active.")
                            // A client detached while it was connecting is stopped now that its start is over.
                            if (hubConnection !== connection) connection.stop()
                            // boundPartyId is left untouched on this path so a newer connection's
                            // binding is not overwritten.
                            onComplete(false)
                            return@subscribe
                        }

                        try {
                            // Binding precedes RegisterParty and the CONNECTED report, so party
                            // checks in joinSession and sendGpsLocation pass as soon as callers
                            // learn of the connection.
                            boundPartyId = partyId

                            // Only the requested operating role is sent.
                            connection.send("RegisterParty", currentRole)
                            connectionStateCallback?.invoke(HubConnectionState.CONNECTED)
                            onLog("SignalR connected successfully!")
                            onLog("Registered authenticated SignalR role: $role")
                            onComplete(true)
                        } catch (e: Exception) {
                            onLog("SignalR registration skipped: ${e.message}")
                            onComplete(false)
                        }
                    },
                    { error ->
                        onLog("SignalR connection failed: ${error.message}")
                        // Failure leaves hubConnection pointing at the failed client; a later
                        // connect() finds it neither CONNECTED nor CONNECTING and disconnects it
                        // first.
                        connectionStateCallback?.invoke(HubConnectionState.DISCONNECTED)
                        onComplete(false)
                    }
                )
            
            // Connect LiveLink Hub
            connectLiveLinkHub(baseApiUrl, authToken)
        } catch (e: Exception) {
            // Exceptions thrown while building clients or registering handlers are logged here and
            // reported as false.
            onLog("SignalR Manager connect error: ${e.message}")
            onComplete(false)
        }
    }

    /**
     * partyId defaults to 0, which never equals a bound party because connect() rejects ids of 0
     * or below, so callers must pass the bound party to join.
     */
    fun joinSession(sessionId: String, role: String, partyId: Long = 0L) {
        val state = hubConnection?.connectionState
        if (state == HubConnectionState.CONNECTED &&
            boundPartyId != null &&
            boundPartyId == partyId
        ) {
            onLog("Joining SignalR Session Group: $sessionId as $role")
            hubConnection?.send("JoinSession", sessionId, role)
        } else if (state == HubConnectionState.CONNECTING) {
            onLog("SignalR is currently connecting. Deferring JoinSession for $sessionId as $role")
            // Polls every 100 ms for at most 50 rounds, about 5 seconds, on a new thread so the
            // caller is not blocked; each round re-reads the hubConnection field, which a
            // reconnect may replace.
            Thread {
                var waitCount = 0
                while (hubConnection?.connectionState == HubConnectionState.CONNECTING && waitCount < 50) {
                    Thread.sleep(100)
                    waitCount++
                }
                // The party check is repeated after waiting because boundPartyId is set only once
                // start succeeds.
                if (
                    hubConnection?.connectionState == HubConnectionState.CONNECTED &&
                    boundPartyId != null &&
                    boundPartyId == partyId
                ) {
                    onLog("Deferred Joining SignalR Session Group: $sessionId as $role")
                    hubConnection?.send("JoinSession", sessionId, role)
                } else {
                    onLog("SignalR error: Deferred join failed. State=${hubConnection?.connectionState}")
                }
            }.start()
        } else {
            // Covers DISCONNECTED, no client at all, and a CONNECTED hub bound to a different
            // party.
            onLog("SignalR error: Cannot join session without the bound authenticated party. State=$state")
        }
    }

    /**
     * Unlike joinSession, this and most sends below only require a CONNECTED main hub, not a
     * matching bound party.
     */
    fun enableYouTubeStreaming(sessionId: String) {
        if (isConnected) {
            onLog("Enabling YouTube Live RTMP Forwarding for Session: $sessionId")
            hubConnection?.send("EnableYouTubeStreamingForSession", sessionId)
        } else {
            onLog("SignalR warning: Cannot enable YouTube streaming, connection offline.")
        }
    }

    /**
     * Does nothing, not even log, while offline.
     */
    fun leaveSession(sessionId: String) {
        if (isConnected) {
            onLog("Leaving SignalR Session Group: $sessionId")
            hubConnection?.send("LeaveSession", sessionId)
        }
    }

    /**
     * Sends nothing and logs nothing while offline.
     */
    fun sendTelemetry(sessionId: String, telemetryData: String) {
        if (isConnected) {
            hubConnection?.send("SendTelemetry", sessionId, telemetryData)
        }
    }

    fun reportSuperWatcherReadiness(
        enabled: Boolean,
        glassesConnected: Boolean,
        appVisible: Boolean,
        phoneBattery: Int,
        glassesBattery: Int,
    ) {
        if (!isConnected) return

        // The five readiness values go as one map argument, which the library serialises as a
        // single object with these keys.
        hubConnection?.send(
            "ReportSuperWatcherReadiness",
            mapOf(
                "enabled" to enabled,
                "glassesConnected" to glassesConnected,
                "appVisible" to appVisible,
                "phoneBattery" to phoneBattery,
                "glassesBattery" to glassesBattery
            )
        )
    }

    fun setStreamVisibility(isPublic: Boolean) {
        if (isConnected) {
            hubConnection?.send("SetStreamVisibility", isPublic)
            onLog("SignalR stream visibility set to public: $isPublic")
        }
    }

    /**
     * Uses invoke() rather than the send() used elsewhere, so the server replies with a completion
     * message.
     */
    fun setRole(role: String) {
        currentRole = role
        if (isConnected) {
            hubConnection?.invoke("SetRole", role)
        }
    }

    fun sendGpsLocation(
        latitude: Double,
        longitude: Double,
        partyId: Long,
        accuracyMeters: Double,
        deviceTimestampEpochMs: Long,
        provider: String,
    ) {
        // partyId is used only for this check and is not among the arguments sent to the server.
        if (isConnected && boundPartyId == partyId) {
            hubConnection?.send(
                "SendGpsLocation",
                latitude,
                longitude,
                accuracyMeters,
                deviceTimestampEpochMs,
                provider,
            )
            // Accuracy is logged truncated to whole metres, so 12.8 appears as 12.
            onLog(
                "SignalR GPS sent (full arguments): provider=$provider " +
                    "accuracy_m=${accuracyMeters.toInt()} device_epoch_ms=$deviceTimestampEpochMs"
            )
        } else {
            onLog("SignalR GPS rejected: party does not match the authenticated connection.")
        }
    }

    fun acceptWatchRequest(watcherPartyId: Long, sessionId: String) {
        if (isConnected) {
            onLog("Accepting watch request from Watcher ID: $watcherPartyId for Session ID: $sessionId")
            hubConnection?.send("AcceptWatchRequest", watcherPartyId, sessionId)
        }
    }

    fun declineWatchRequest(watcherPartyId: Long) {
        if (isConnected) {
            onLog("Declining watch request from Watcher ID: $watcherPartyId")
            hubConnection?.send("DeclineWatchRequest", watcherPartyId)
        }
    }

    /**
     * Sends only the target party id; offline calls neither send nor log.
     */
    fun requestFeedAccess(seeerPartyId: Long) {
        if (isConnected) {
            onLog("Requesting live feed/ad-hoc POV stream from See'er ID: $seeerPartyId")
            hubConnection?.send("RequestFeedAccess", seeerPartyId)
        }
    }

    /**
     * Requires the seeer party to be the bound one; the phone list and note are sent, the party id
     * is not.
     */
    fun broadcastAvailability(seeerPartyId: Long, selectedFriendPhones: List<String>, senderNote: String = "") {
        if (isConnected && boundPartyId == seeerPartyId) {
            onLog("Broadcasting seeer availability for Party ID: $seeerPartyId, targets: ${selectedFriendPhones.size}")
            hubConnection?.send("BroadcastAvailability", selectedFriendPhones, senderNote)
        }
    }

    /**
     * Same bound-party rule as broadcastAvailability, with the session id sent as the first
     * argument.
     */
    fun broadcastAvailabilityForSession(seeerPartyId: Long, sessionId: String, selectedFriendPhones: List<String>, senderNote: String = "") {
        if (isConnected && boundPartyId == seeerPartyId) {
            onLog("Broadcasting seeer availability for Party ID: $seeerPartyId, Session ID: $sessionId, targets: ${selectedFriendPhones.size}")
            hubConnection?.send("BroadcastAvailabilityForSession", sessionId, selectedFriendPhones, senderNote)
        }
    }

    /**
     * Uploads a JPEG frame by HTTP POST to baseApiUrl/api/VideoFrame/{sessionId} instead of
     * through the hub, so it needs a prior connect() to have set baseApiUrl.
     */
    fun sendVideoFrame(sessionId: String, jpegBytes: ByteArray) {
        if (sessionId.isBlank() || baseApiUrl.isBlank()) return

        val url = "$baseApiUrl/api/VideoFrame/$sessionId"
        val body = jpegBytes.toRequestBody("image/jpeg".toMediaTypeOrNull(), 0, jpegBytes.size)
        val requestBuilder = Request.Builder().url(url)
        // Reads currentAccessToken only, not tokenProvider, and omits the header when no non-blank
        // token is held, for example after disconnect().
        currentAccessToken?.takeIf { it.isNotBlank() }?.let { token ->
            requestBuilder.header("Authorization", "Bearer $token")
        }
        val request = requestBuilder.post(body).build()

        // enqueue runs the request asynchronously so the caller never waits; closing the response
        // releases the connection for reuse.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Dropped frames are not retried.
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    /**
     * The register methods below only swap the callback field; the hub handlers registered in
     * connect() read it on each message.
     */
    fun registerReceiveTelemetryCallback(callback: (String) -> Unit) {
        telemetryCallback = callback
    }

    fun registerReceiveWatchRequestCallback(callback: (Long, String) -> Unit) {
        watchRequestCallback = callback
    }

    fun registerLiveVantageRequestCallback(callback: (String, String, String) -> Unit) {
        liveVantageRequestCallback = callback
    }

    fun registerReceiveSmsCommandCallback(callback: (String, String, String) -> Unit) {
        receiveSmsCommandCallback = callback
    }

    fun registerSuperWatcherCommandCallback(callback: (String) -> Unit) {
        superWatcherCommandCallback = callback
    }

    /**
     * Offline calls get an empty list immediately; otherwise the result arrives asynchronously,
     * with errors also mapped to an empty list, so an empty result cannot tell failure from no
     * sessions.
     */
    fun getActiveSessions(onResult: (List<SessionDto>) -> Unit) {
        if (!isConnected) {
            onResult(emptyList())
            return
        }
        // The reply is deserialised as an array and converted to a list, and a null reply becomes
        // an empty list.
        hubConnection?.invoke(Array<SessionDto>::class.java, "GetActiveSessions")
            ?.subscribe(
                { sessions -> onResult(sessions?.toList() ?: emptyList()) },
                { error ->
                    onLog("Failed to fetch active sessions: ${error.message}")
                    onResult(emptyList())
                }
            )
    }

    /**
     * Same offline, error and null handling as getActiveSessions.
     */
    fun getAllActiveSeeErs(onResult: (List<SeeErLocationDto>) -> Unit) {
        if (!isConnected) {
            onResult(emptyList())
            return
        }
        hubConnection?.invoke(Array<SeeErLocationDto>::class.java, "GetAllActiveSeeErs")
            ?.subscribe(
                { seeers -> onResult(seeers?.toList() ?: emptyList()) },
                { error ->
                    onLog("Failed to fetch active See'ers: ${error.message}")
                    onResult(emptyList())
                }
            )
    }

    /**
     * Requires only a CONNECTED main hub; offline calls neither send nor log.
     */
    fun requestTalkChannel(sessionId: String) {
        if (isConnected) {
            onLog("Requesting Talk Intercom Channel for Session: $sessionId")
            hubConnection?.send("RequestTalkChannel", sessionId)
        }
    }

    /**
     * Both the stream session id and the talk session id are sent; offline calls do nothing.
     */
    fun endTalkChannel(sessionId: String, talkSessionId: String) {
        if (isConnected) {
            onLog("Ending Talk Intercom Channel for TalkSession: $talkSessionId")
            hubConnection?.send("EndTalkChannel", sessionId, talkSessionId)
        }
    }

    /**
     * Shares the lock with connect(); fields are cleared before any stop so that callbacks from
     * the old clients see they are no longer current.
     */
    @Synchronized
    fun disconnect() {
        val activeHubConnection = hubConnection
        val activeLiveLinkConnection = liveLinkHubConnection
        // The LiveLink client is stopped whatever its state, unlike the main hub below.
        activeLiveLinkConnection?.stop()
        liveLinkHubConnection = null
        hubConnection = null
        boundPartyId = null
        currentAccessToken = null
        // With no main client there is nothing more to stop, and the final log line is not
        // written.
        if (activeHubConnection == null) return

        try {
            // Only a CONNECTED client is stopped here. A client still connecting is just detached,
            // and its own start callback then takes the skip path, which stops it.
            if (activeHubConnection.connectionState == HubConnectionState.CONNECTED) {
                onLog("Disconnecting active SignalR Hub...")
                activeHubConnection.stop().subscribe(
                    { onLog("SignalR Hub disconnected.") },
                    { error -> onLog("SignalR stop ignored: ${error.message}") }
                )
            } else {
                onLog(
                    "SignalR connection detached while ${activeHubConnection.connectionState}; " +
                        "unsafe stop skipped."
                )
            }
        } catch (e: Exception) {
            onLog("SignalR disconnect error: ${e.message}")
        }

        onLog("Disconnected from all SignalR Hubs.")
    }

    private fun connectLiveLinkHub(serverUrl: String, authToken: String) {
        val url = "$serverUrl/livelinkhub"
        onLog("Connecting to LiveLinkHub at: $url")

        liveLinkHubConnection = HubConnectionBuilder.create(url)
            .setHttpClientBuilderCallback { builder ->
                builder.dns(Ipv4Dns())
            }
            .withAccessTokenProvider(
                Single.fromCallable {
                    tokenProvider?.invoke()?.takeIf { it.isNotBlank() } ?: currentAccessToken ?: ""
                }
            )
            .build()

        liveLinkHubConnection?.on("LiveLinkApproved", { streamId: String ->
            liveLinkApprovedCallback?.invoke(streamId)
        }, String::class.java)

        liveLinkHubConnection?.on("LiveLinkDropped", { streamId: String ->
            liveLinkDroppedCallback?.invoke(streamId)
        }, String::class.java)

        // ForceMute carries no arguments, so its handler takes none.
        liveLinkHubConnection?.on("ForceMute", {
            forceMuteCallback?.invoke()
        })

        // The whole DTO is deserialised from a single argument; exceptions thrown by the callback
        // are caught and logged here instead of propagating into the library's handler.
        liveLinkHubConnection?.on("PerceptionResolved", { dto: PerceptionResolvedEventDto ->
            try {
                perceptionResolvedCallback?.invoke(dto)
            } catch (e: Exception) {
                onLog("Error in PerceptionResolved callback: ${e.message}")
            }
        }, PerceptionResolvedEventDto::class.java)

        // The start result is only logged; no state callback or onComplete reports LiveLink
        // status, which is why the LiveLink methods below each check its state themselves.
        liveLinkHubConnection?.start()?.subscribe(
            { onLog("LiveLinkHub connected successfully!") },
            { error -> onLog("LiveLinkHub connection failed: ${error.message}") }
        )
    }

    /**
     * Logs instead of sending while the LiveLink client is absent or not CONNECTED.
     */
    fun requestLiveLink(streamId: String) {
        if (liveLinkHubConnection?.connectionState == HubConnectionState.CONNECTED) {
            onLog("Requesting LiveLink for stream $streamId")
            liveLinkHubConnection?.send("RequestLiveLink", streamId)
        } else {
            onLog("Cannot RequestLiveLink: LiveLinkHub not connected.")
        }
    }

    /**
     * Sends this client's own connection id with the stream id, or an empty string when the id is
     * null; nothing is logged when disconnected.
     */
    fun dropLiveLink(streamId: String) {
        if (liveLinkHubConnection?.connectionState == HubConnectionState.CONNECTED) {
            val connectionId = liveLinkHubConnection?.connectionId ?: ""
            onLog("Dropping LiveLink for stream $streamId")
            liveLinkHubConnection?.send("DropLiveLink", connectionId, streamId)
        }
    }

    /**
     * Logs instead of sending while the LiveLink client is absent or not CONNECTED.
     */
    fun joinStreamHostGroup(streamId: String) {
        if (liveLinkHubConnection?.connectionState == HubConnectionState.CONNECTED) {
            onLog("Joining Stream Host Group for stream $streamId")
            liveLinkHubConnection?.send("JoinStreamHostGroup", streamId)
        } else {
            onLog("Cannot JoinStreamHostGroup: LiveLinkHub not connected.")
        }
    }

    /**
     * Sends the LeaveStreamGroup message and silently does nothing while LiveLink is not
     * CONNECTED.
     */
    fun leaveStreamHostGroup(streamId: String) {
        if (liveLinkHubConnection?.connectionState == HubConnectionState.CONNECTED) {
            onLog("Leaving Stream Host Group for stream $streamId")
            liveLinkHubConnection?.send("LeaveStreamGroup", streamId)
        }
    }
}
