/*
 * Holds the authority, base content URI and key strings used to read the transit content provider.
 */
package com.brivatix.ai.data.transit

import android.net.Uri

/**
 * Contract for the transit system content provider.
 *
 * The transit system exposes transit data through an Android ContentProvider, which the
 * BrivaTix app observes for changes.
 */
object TransitContract {

    const val AUTHORITY = "transit.provider"

    /**
     * Built once from AUTHORITY; TransitDataSource both queries and observes this URI, with
     * descendant URIs included when observing.
     */
    val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY")

    /** Column that carries the transit data object. */
    const val KEY_TRANSIT_OBJECT = "transit_object"

    /** Key for a stop request. */
    const val KEY_STOP_REQUEST = "signage.transit.stop_request"

    /** Key for a bicycle-station request. */
    const val KEY_BICYCLE_REQUEST = "sigange.transit.bicycle_request"

    /** Key for a lift request. */
    const val KEY_LIFT_REQUEST = "signage.transit.lift.request"
}
