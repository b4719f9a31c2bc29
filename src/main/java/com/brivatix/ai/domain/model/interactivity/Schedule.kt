/*
 * Play-time rule: always play, or restrict to an optional period.
 */
package com.brivatix.ai.domain.model.interactivity

data class Schedule(
    val alwaysPlay: Boolean,
    val period: String?
)
