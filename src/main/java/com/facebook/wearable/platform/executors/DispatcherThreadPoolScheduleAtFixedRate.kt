/*
 * Runs a task again and again at a fixed rate after a first delay. Each period is measured from
 * the start of a run, so the time the run takes is subtracted from the wait.
 */
package com.facebook.wearable.platform.executors

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

internal suspend fun scheduleAtFixedRateLoop(
    delayMs: Long,
    unit: TimeUnit,
    period: Long,
    task: DispatcherThreadPool.DispatcherFutureTask
) {
    delay(delayMs)

    while (true) {
        val nextTime = DispatcherThreadPool.now() + unit.toMillis(period)
        task.callRunAndReset()
        // Stop rescheduling once the task is done.
        if (task.isDone) return
        val currentTime = DispatcherThreadPool.now()
        // For example, with a 1,000 ms period and a run that took 300 ms, the loop waits 700 ms; a
        // run longer than the period starts the next one at once.
        val currentPeriod = nextTime - currentTime
        if (currentPeriod > 0) {
            delay(currentPeriod)
        }
    }
}
