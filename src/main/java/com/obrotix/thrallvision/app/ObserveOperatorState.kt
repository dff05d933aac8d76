package com.obrotix.thrallvision.app

import com.obrotix.thrallvision.app.operator.OperatorForegroundService

/**
 * Suspends until the snapshot flow completes or the calling coroutine is cancelled.
 */
private suspend fun observeOperatorState(
    service: OperatorForegroundService,
    activity: MainActivity
) = service.coordinator.snapshot.collect(OperatorStateCollector(activity))
