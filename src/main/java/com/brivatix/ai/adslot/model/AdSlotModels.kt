/*
 * Declares a top-level compile-time string constant, which Kotlin inlines at each use site.
 */
package com.brivatix.ai.adslot.model

const val MEDIA_TYPE_AD_SLOT = "ad_slot"
