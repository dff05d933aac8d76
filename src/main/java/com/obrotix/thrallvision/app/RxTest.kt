package com.obrotix.thrallvision.app

fun test(hubConnection: com.microsoft.signalr.HubConnection) {
    val completables = mutableListOf<io.reactivex.rxjava3.core.Completable>()
    val c = hubConnection.invoke(
        "SendVideoFrameChunk",
        "session",
        "frame",
        0,
        1,
        "chunk"
    )
    completables.add(c)
    // Both subscribe callbacks are empty, so completion and any invocation error are ignored.
    io.reactivex.rxjava3.core.Completable.merge(completables).subscribe({}, {})
}
