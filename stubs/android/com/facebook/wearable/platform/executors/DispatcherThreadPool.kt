// Stand-in for Meta's Wearables Device Access Toolkit (mwdat 1.0.0): the SDK's coroutine-backed
// executor, holding only what the camera stand-in and the piece
// DispatcherThreadPoolScheduleAtFixedRate.kt (under src/main/java) use. It runs fixed-rate tasks
// (the simulated camera's frames) through that piece's loop on the given dispatcher.
package com.facebook.wearable.platform.executors

import java.util.concurrent.Delayed
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DispatcherThreadPool(coroutineDispatcher: CoroutineDispatcher) {
    private val coroutineScope = CoroutineScope(coroutineDispatcher + SupervisorJob())

    /** Runs [command] every [period] until the returned future is cancelled or the command throws. */
    fun scheduleAtFixedRate(command: Runnable, initialDelay: Long, period: Long, unit: TimeUnit): ScheduledFuture<*> {
        val delayMs = unit.toMillis(initialDelay)
        val task = DispatcherFutureTask(command, now() + delayMs)
        coroutineScope.launch { scheduleAtFixedRateLoop(delayMs, unit, period, task) }
        return task
    }

    internal class DispatcherFutureTask(command: Runnable, private val finishTimeMs: Long) :
        FutureTask<Unit>(command, Unit), ScheduledFuture<Unit> {
        /** Runs the command without completing the task; false once cancelled or failed. */
        fun callRunAndReset(): Boolean = runAndReset()

        override fun getDelay(unit: TimeUnit): Long = unit.convert(finishTimeMs - now(), TimeUnit.MILLISECONDS)

        override fun compareTo(other: Delayed): Int =
            getDelay(TimeUnit.MILLISECONDS).compareTo(other.getDelay(TimeUnit.MILLISECONDS))
    }

    companion object {
        internal fun now(): Long = System.nanoTime() / 1_000_000
    }
}
