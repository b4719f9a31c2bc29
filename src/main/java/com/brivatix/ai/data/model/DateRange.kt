/*
 * Holds start and end as raw strings, with no parsing, format or ordering check.
 */
package com.brivatix.ai.data.model

import java.io.Serializable

data class DateRange(val start: String, val end: String) : Serializable
