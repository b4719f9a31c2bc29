package com.brivatix.ai.data.pop

/** The action one HTTP delivery round maps to — which sent ids are done, which to retry. */
sealed class PopRestOutcome {
    /** [doneIds] are finished; [retryIds] should be sent again. */
    data class Processed(val doneIds: Set<String>, val retryIds: Set<String>) : PopRestOutcome()

    /** HTTP 400 without per-entry feedback: the batch was rejected as a whole. */
    data object Drop : PopRestOutcome()

    /** HTTP 401: the token was rejected. */
    data object Unauthorized : PopRestOutcome()

    /** Transport error or any other HTTP status: retry the whole batch. */
    data object Retry : PopRestOutcome()
}
