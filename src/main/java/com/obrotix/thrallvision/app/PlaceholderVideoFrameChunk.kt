/*
 * Sends one fixed test frame chunk through a SignalR hub call and ignores whether it completes or
 * fails.
 */
package com.obrotix.thrallvision.app

fun sendPlaceholderVideoFrameChunk(hubConnection: com.microsoft.signalr.HubConnection) {
    val completables = mutableListOf<io.reactivex.rxjava3.core.Completable>()
    completables.add(hubConnection.invoke(
        "SendVideoFrameChunk",
        "session",
        "frame",
        0,
        1,
        "chunk"
    ))
    // The merge holds only one call, and the empty handlers discard any error.
    io.reactivex.rxjava3.core.Completable.merge(completables).subscribe({}, {})
}
