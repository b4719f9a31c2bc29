/*
 * Holds one flag per weekday, Monday to Sunday; every flag must be given, and none has a default.
 */
package com.brivatix.ai.domain.model.common

import java.io.Serializable

data class Days(val monday: Boolean,
                val tuesday: Boolean,
                val wednesday: Boolean,
                val thursday: Boolean,
                val friday: Boolean,
                val saturday: Boolean,
                val sunday: Boolean) : Serializable
