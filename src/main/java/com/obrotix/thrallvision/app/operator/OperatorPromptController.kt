package com.obrotix.thrallvision.app.operator

/**
 * Coordinates speech expectations when the Operator state machine transitions.
 * Decouples state logic from voice narration logic.
 */
class OperatorPromptController(
    private val speechCoordinator: JoanSpeechCoordinator,
    private val initialLevel: OperatorPromptLevel = OperatorPromptLevel.OFF
) {
    // Mutable controller state for voice narration expectations
    var promptLevel: OperatorPromptLevel = initialLevel

    /**
     * Invoked when the Operator session state changes.
     */
    fun onStateTransition(state: LiveOperatorUiState, transition: LiveOperatorTransition?) {
        // Placeholder behavior for voice announcements driven by session events
    }

    /**
     * Invoked when a mission becomes available.
     */
    fun onMissionAvailable() {
        // Placeholder behavior for alerting the operator of an incoming mission command
    }

    private fun playPrompt(
        speechText: String,
        requiredLevel: OperatorPromptLevel,
        durability: PromptDurability = PromptDurability.TRANSIENT
    ) {
        // OFF always silences, even for a prompt whose required level is OFF. Otherwise the
        // comparison uses enum declaration order, so reordering OperatorPromptLevel changes which
        // prompts play.
        if (promptLevel == OperatorPromptLevel.OFF || promptLevel.ordinal < requiredLevel.ordinal) {
            return
        }
        speechCoordinator.speak(
            speechText,
            null,
            durability
        )
    }
}
