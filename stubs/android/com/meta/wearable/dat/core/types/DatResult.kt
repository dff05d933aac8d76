// Stand-in for Meta's Wearables Device Access Toolkit (mwdat 1.0.0): the result and error types
// that the simulated SDK returns.
package com.meta.wearable.dat.core.types

interface DatError {
    val description: String
}

open class DatException(val error: DatError, cause: Throwable? = null) : Exception(error.description, cause)

/** Holds either a value or a [DatException] carrying an error of type [E]. */
class DatResult<T, E : DatError> private constructor(private val value: Any?) {
    private class Failure(val exception: DatException)

    val isSuccess: Boolean get() = value !is Failure

    @Suppress("UNCHECKED_CAST")
    fun getOrThrow(): T = if (value is Failure) throw value.exception else value as T

    fun exceptionOrNull(): Throwable? = (value as? Failure)?.exception

    @Suppress("UNCHECKED_CAST")
    fun onSuccess(action: (T) -> Unit): DatResult<T, E> {
        if (value !is Failure) action(value as T)
        return this
    }

    companion object {
        fun <T, E : DatError> success(value: T): DatResult<T, E> = DatResult(value)

        fun <T, E : DatError> failure(error: E, cause: Throwable? = null): DatResult<T, E> =
            DatResult(Failure(DatException(error, cause)))
    }
}

enum class WearablesError(override val description: String) : DatError {
    ALREADY_INITIALIZED("Wearables is already initialized")
}

enum class DeviceSessionError(override val description: String) : DatError {
    NO_ELIGIBLE_DEVICE("No registered, connected glasses to start a session with"),
    SESSION_IDLE("The session has not started yet"),
    SESSION_ALREADY_STOPPED("The session has already stopped")
}

enum class PermissionError(override val description: String) : DatError {
    NO_DEVICE("No connected glasses to ask for the permission")
}
