/*
 * Plain JUnit tests of OperatorSessionCoordinator's state machine, with no Android runtime. Each
 * step is a lambda run with the coordinator as its receiver. ok() requires each step to return the
 * Success object itself, and rejected() requires a Rejected result and an unchanged snapshot. The
 * tests share one coordinator per test, so each step depends on the state the steps before it left
 * behind.
 */
package com.obrotix.thrallvision.app.operator

import com.obrotix.thrallvision.app.operator.OperatorState.*
import com.obrotix.thrallvision.app.operator.OperatorTransitionResult.Success
import org.junit.Assert.*
import org.junit.Test

class OperatorSessionCoordinatorTest {
    private val co = OperatorSessionCoordinator()

    /**
     * assertSame throws at the first step that does not succeed, so no later step runs.
     */
    private fun ok(vararg steps: OperatorSessionCoordinator.() -> OperatorTransitionResult) =
        steps.forEach { assertSame(Success, co.it()) }

    /** Asserts the step is rejected and leaves the snapshot untouched. */
    private fun rejected(step: OperatorSessionCoordinator.() -> OperatorTransitionResult): String {
        val before = co.snapshot.value
        val r = co.step()
        assertTrue("expected rejection in ${before.state}", r is OperatorTransitionResult.Rejected)
        assertEquals(before, co.snapshot.value)
        return (r as OperatorTransitionResult.Rejected).reason
    }

    /**
     * Arming takes two steps, a request and then a confirmation.
     */
    private fun armed() = ok({ requestArm() }, { confirmArmed() })

    @Test fun fullLifecycleKeepsSourceAndResetsSession() {
        armed()
        ok({ explicitlySelectPhoneCamera() }, { beginActivation("s1") }, { confirmActive() })
        assertEquals("s1", co.snapshot.value.sessionId)
        ok({ requestPovStart() }, { confirmPovStreaming() }, { requestPovStop() }, { beginReturnToArmed() }, { confirmReturnedToArmed() })
        // Returning to ARMED clears the session id but keeps the chosen camera.
        assertEquals(OperatorSessionSnapshot(ARMED, OperatorVideoSource.PhoneCamera), co.snapshot.value)
        // Disarming is accepted right after a POV request.
        ok({ requestPovStart() }, { requestDisarm() }, { confirmOff() })
        assertEquals(OperatorSessionSnapshot(OFF, OperatorVideoSource.PhoneCamera), co.snapshot.value)
    }

    @Test fun outOfOrderTransitionsAreRejected() {
        // None of these steps is accepted from the initial state.
        rejected { confirmArmed() }; rejected { requestPovStart() }; rejected { requestDisarm() }
        rejected { recoverToArmed() }; rejected { recoverToOff() }
        assertTrue(rejected { beginActivation(" ") }.startsWith("Activation can only begin from ARMED"))
        armed()
        rejected { requestArm() }
        assertEquals("Session ID cannot be blank when starting activation.", rejected { beginActivation(" ") })
        assertEquals("Cannot start POV without a selected video source.", rejected { requestPovStart() })
        rejected { beginReturnToArmed() }
        ok({ beginActivation("s1") }, { beginReturnToArmed() })
        // Source changes stay rejected while the return to ARMED is still unconfirmed.
        rejected { selectMetaDevice("glasses") } // still busy until confirmed
        ok({ confirmReturnedToArmed() }, { requestDisarm() })
        // A second disarm is rejected while the first is still unconfirmed.
        rejected { requestDisarm() }
    }

    @Test fun videoSourceIsLockedDuringPov() {
        // A device can be chosen while OFF.
        ok({ selectMetaDevice("rayban-1") })
        assertEquals(OperatorVideoSource.MetaGlasses("rayban-1"), co.currentVideoSource)
        rejected { selectMetaDevice(" ") }
        armed()
        ok({ requestPovStart() })
        rejected { explicitlySelectPhoneCamera() }; rejected { clearVideoSourceSelection() }
        ok({ confirmPovStreaming() })
        rejected { beginReturnToArmed() }; rejected { selectMetaDevice("other") }
        ok({ requestPovStop() })
        // Clearing the source is still rejected after requestPovStop.
        rejected { clearVideoSourceSelection() }
    }

    @Test fun errorRecoveryDependsOnWhetherArmed() {
        rejected { reportError(" ") }
        ok({ reportError("boom") })
        // An error raised from OFF does not count as armed, so only recoverToOff is accepted.
        assertFalse(co.snapshot.value.wasArmedBeforeError)
        rejected { recoverToArmed() }; rejected { requestDisarm() }
        ok({ recoverToOff() })
        assertEquals(OperatorSessionSnapshot(OFF), co.snapshot.value)

        armed()
        ok({ beginActivation("s1") }, { reportError("first") }, { reportError("second") })
        // A second error replaces the message but keeps the session id and the armed flag from the
        // first.
        assertEquals(OperatorSessionSnapshot(ERROR, sessionId = "s1", errorMessage = "second", wasArmedBeforeError = true), co.snapshot.value)
        ok({ recoverToArmed() })
        // Recovering drops the session id and the error.
        assertEquals(OperatorSessionSnapshot(ARMED), co.snapshot.value)
        ok({ requestDisarm() }, { reportError("late") })
        // An error raised after a disarm request does not count as armed.
        assertFalse(co.snapshot.value.wasArmedBeforeError)
    }
}
