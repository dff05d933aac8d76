package com.obrotix.thrallvision.app.operator

/**
 * How much the Operator narrates, in ascending verbosity. The ordinal is compared.
 */
enum class OperatorPromptLevel { OFF, ESSENTIAL, STANDARD, VERBOSE }

/**
 * Whether a queued prompt may be dropped when a newer one arrives.
 */
enum class PromptDurability { TRANSIENT, DURABLE }
