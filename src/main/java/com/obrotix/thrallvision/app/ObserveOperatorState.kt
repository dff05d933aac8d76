package com.obrotix.thrallvision.app

import com.obrotix.thrallvision.app.operator.OperatorForegroundService

/**
 * Suspends until the calling coroutine is cancelled (a StateFlow never completes).
 */
internal suspend fun observeOperatorState(
    service: OperatorForegroundService,
    activity: MainActivity
): Nothing = service.coordinator.snapshot.collect(OperatorStateCollector(activity))
