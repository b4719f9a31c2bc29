package com.brivatix.ai.data.remote

/**
 * Bounded maximum decoded wire frame size, in bytes.
 */
const val MAX_FRAME_BYTES = 1_000_000
