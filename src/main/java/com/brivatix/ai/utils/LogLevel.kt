/*
 * Entries are declared from least to most severe, which fixes their ordinal order.
 */
package com.brivatix.ai.utils

/**
 * Severity of a log entry.
 */

enum class LogLevel {
    INFO,
    WARNING,
    ERROR
}
