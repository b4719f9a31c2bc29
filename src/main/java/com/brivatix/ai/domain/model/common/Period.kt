/*
 * Groups weekdays, a time and a date; all three are required and none is nullable.
 */
package com.brivatix.ai.domain.model.common

import java.io.Serializable

data class Period(val days: Days,
                  val time: Time,
                  val date: Date
                  ) : Serializable
