package com.brivatix.ai.adslot.pop

/**
 * The classified result of a single proof-of-play send.
 */
enum class SendOutcome { SENT, DROP, RETRY }
