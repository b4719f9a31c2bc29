/*
 * Keeps a cached validity flag and end time for each registered campaign. One background coroutine
 * loop periodically re-evaluates every campaign through the restriction engine and notifies
 * listeners when a campaign flips between valid and invalid. Registering a campaign computes its
 * first state at once and starts the loop if it is not running; unregistering the last campaign
 * stops the loop. One atomic flag gates starting, stopping and the loop's own
 * condition, so at most one loop runs. Listeners are called on the loop's coroutine under a shared
 * lock, and cleanup stops the loop, empties campaigns and listeners, then cancels the scope.
 */
package com.brivatix.ai.data.restriction

import android.util.Log
import com.brivatix.ai.domain.model.campaign.Campaign
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Monitors campaign validity and handles start/end times.
 */
class CampaignScheduler(
    private val restrictionEngine: RestrictionEngine,
    @Suppress("UNUSED_PARAMETER") private val timePlanner: TimePlanner
) {
    private val TAG = "CampaignScheduler"

    /**
     * Owns the monitoring coroutine; cleanup cancels it as its final step, after the loop has been
     * stopped.
     */
    private val schedulerScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Handle of the running loop, kept so stopMonitoring can cancel it; null while stopped.
     */
    private var monitoringJob: Job? = null
    // Configuration
    private var monitoringInterval = 30000L // 30 seconds default

    /**
     * True from a successful startMonitoring until stopMonitoring. getAndSet on it lets exactly
     * one caller win each transition, and the loop exits at its next condition check once it turns
     * false.
     */
    private val isMonitoring = AtomicBoolean(false)

    /**
     * Serializes the empty-map check that stops the loop with the check that starts it on
     * registration.
     */
    private val monitoringLock = Any()

    /**
     * Removes all registered campaigns from monitoring.
     */
    fun unregisterAllCampaigns() {
        try {
            // Counts before clearing so the log reports how many entries were dropped;
            // stopMonitoring then returns after a warning if the loop was not running.
            val count = monitoredCampaigns.size
            monitoredCampaigns.clear()
            Log.d(TAG, "Unregistered all $count campaigns from monitoring")
            stopMonitoring()
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering all campaigns: ${e.message}", e)
        }
    }

    // Track monitored campaigns
    private data class MonitoredCampaign(
        val campaign: Campaign,
        val lastValidityState: AtomicReference<Boolean> = AtomicReference(false),
        val endTime: AtomicReference<Long?> = AtomicReference(null)
    )

    // Map of campaign ID to monitored campaign
    private val monitoredCampaigns = ConcurrentHashMap<String, MonitoredCampaign>()

    // Event listeners for campaign validity changes
    private val validityChangeListeners = mutableListOf<CampaignValidityListener>()
    /**
     * Guards validityChangeListeners for add, remove, clear and every notification, because the
     * plain mutable list is read on the monitoring coroutine while other threads may change it.
     */
    private val listenersLock = Any()
    /**
     * Callbacks run on the monitoring coroutine while listenersLock is held, so a slow listener
     * delays the remaining listeners and the next campaign check. An exception from one listener
     * is logged and does not stop the others.
     */
    interface CampaignValidityListener {
        /**
         * Called when a campaign becomes valid.
         * @param campaign The campaign that became valid
         */
        fun onCampaignBecameValid(campaign: Campaign)

        /**
         * Called when a campaign becomes invalid.
         * @param campaign The campaign that became invalid
         * @param reason The reason why the campaign became invalid (e.g., "schedule_changed", "end_time_reached")
         */
        fun onCampaignBecameInvalid(campaign: Campaign, reason: String)
    }

    // Ensure cleanup is called when the scheduler is no longer needed
    fun cleanup() {
        try {
            // Stop all monitoring
            stopMonitoring()

            // Clear all registered campaigns and listeners
            unregisterAllCampaigns()
            // Uses the same lock as notifications, so a notification already in progress finishes
            // before the list empties.
            synchronized(listenersLock) {
                validityChangeListeners.clear()
            }

            // Cancel the scheduler's coroutine scope
            schedulerScope.cancel()

            Log.d(TAG, "CampaignScheduler cleaned up")
        } catch (e: Exception) {
            Log.e(TAG, "Error during cleanup: ${e.message}", e)
        }
    }

    /**
     * Checks if a specific campaign is currently valid.
     * @param campaignId The ID of the campaign to check
     * @return true if the campaign is valid, false if it's invalid or not monitored
     */
    fun isCampaignCurrentlyValid(campaignId: String): Boolean {
        return try {
            // Returns the state cached at registration or at the last monitoring pass, not a fresh
            // schedule evaluation; an unknown ID gives false.
            monitoredCampaigns[campaignId]?.lastValidityState?.get() ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Error checking campaign validity: ${e.message}", e)
            false
        }
    }

    /**
     * Registers a campaign for validity monitoring.
     * @param campaign The campaign to monitor
     */
    fun registerCampaign(campaign: Campaign) {
        try {
            // Use campaign_id as the key for monitoring
            val campaignId = campaign.campaign_id
            // Rejecting blank IDs keeps the map from holding an entry under an empty key.
            if (campaignId.isBlank()) {
                Log.w(TAG, "Cannot register campaign with empty ID")
                return
            }

            // Validity and end time are computed on the caller's thread; if either call throws,
            // the catch below logs it and the campaign is not registered.
            val initiallyValid = restrictionEngine.isCampaignScheduled(
                campaign.campaign_schedule,
                campaign.player_tags
            )

            val endTime = restrictionEngine.getCampaignEndTime(campaign.campaign_schedule)

            // Registering the same ID again replaces the old entry and resets its cached state
            // without notifying listeners, even if validity changed.
            monitoredCampaigns[campaignId] = MonitoredCampaign(
                campaign = campaign,
                lastValidityState = AtomicReference(initiallyValid),
                endTime = AtomicReference(endTime)
            )

            Log.d(TAG, "Registered campaign $campaignId for monitoring. Initial validity: $initiallyValid")

            // Start monitoring if not already started, also for a campaign that is not valid yet,
            // so it comes into rotation when its schedule opens.
            synchronized(monitoringLock) {
                if (!isMonitoring.get()) {
                    startMonitoring()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error registering campaign ${campaign.campaign_id}: ${e.message}", e)
        }
    }

    /**
     * Removes a validity change listener.
     * @param listener The listener to remove
     */
    fun removeValidityChangeListener(listener: CampaignValidityListener) {
        synchronized(listenersLock) {
            // Removes the first equal entry; removing a listener that was never added has no
            // effect beyond the log line.
            validityChangeListeners.remove(listener)
            Log.d(TAG, "Removed validity change listener. Total listeners: ${validityChangeListeners.size}")
        }
    }

    /**
     * Starts the periodic monitoring of campaign validity.
     * @param monitoringInterval The interval in milliseconds between validity checks
     */
    fun startMonitoring(monitoringInterval: Long = 30_000L) {
        // getAndSet(true) tests and claims the flag in one step, so two concurrent callers cannot
        // launch two loops.
        if (isMonitoring.getAndSet(true)) {
            Log.w(TAG, "Monitoring is already running")
            return
        }

        // Because of the default argument, any call that omits the interval resets it to 30 000
        // ms.
        this.monitoringInterval = monitoringInterval
        Log.d(TAG, "Starting campaign monitoring with interval: ${monitoringInterval}ms")

        monitoringJob = schedulerScope.launch {
            try {
                // isActive covers cancellation of the job or scope, and isMonitoring covers
                // stopMonitoring. A check runs before the first delay, so the first evaluation is
                // immediate.
                while (isActive && isMonitoring.get()) {
                    checkCampaignValidity()

                    // Wait until the next check
                    delay(this@CampaignScheduler.monitoringInterval)
                }
            } catch (e: CancellationException) {
                Log.d(TAG, "Monitoring cancelled")
                // Rethrown so the coroutine completes as cancelled rather than as normally
                // finished.
                throw e // Re-throw to propagate cancellation
            } catch (e: Exception) {
                // An error ends the monitoring loop
                Log.e(TAG, "Error in monitoring loop: ${e.message}", e)
            }
        }
    }

    /**
     * Stops the campaign validity monitoring.
     */
    fun stopMonitoring() {
        // Once the flag is cleared, the loop would also exit at its next condition check, even
        // without the cancel below.
        if (!isMonitoring.getAndSet(false)) {
            Log.w(TAG, "Monitoring is not running")
            return
        }

        Log.d(TAG, "Stopping campaign monitoring")
        monitoringJob?.cancel()
        monitoringJob = null
    }

    /**
     * Removes a campaign from monitoring.
     * @param campaignId The ID of the campaign to unregister
     */
    fun unregisterCampaign(campaignId: String) {
        try {
            // Removing an unknown ID changes nothing in the map, but it still logs and can still
            // stop monitoring if the map is already empty.
            monitoredCampaigns.remove(campaignId)

            Log.d(TAG, "Unregistered campaign $campaignId from monitoring")

            // Stop monitoring if no more campaigns are registered
            synchronized(monitoringLock) {
                if (monitoredCampaigns.isEmpty() && isMonitoring.get()) {
                    stopMonitoring()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering campaign $campaignId: ${e.message}", e)
        }
    }

    /**
     * Checks the validity of all registered campaigns.
     */
    private fun checkCampaignValidity() {
        try {
            // One timestamp is taken for the whole pass, so every campaign is compared against the
            // same instant.
            val currentTime = System.currentTimeMillis()
            // The values are snapshotted so registration and unregistration can proceed during the
            // pass; a campaign removed mid-pass may still be checked and notified once.
            val campaignsToCheck = monitoredCampaigns.values.toList()

            if (campaignsToCheck.isEmpty()) {
                return
            }

            campaignsToCheck.forEach { monitored ->
                try {
                    val campaign = monitored.campaign
                    val campaignId = campaign.campaign_id

                    // Skip if campaign ID is blank
                    if (campaignId.isBlank()) {
                        Log.w(TAG, "Skipping campaign with blank ID")
                        return@forEach
                    }

                    // Example: with end time 1000, current time 1500 and wasValid true, the state
                    // is set to false, end_time_reached is sent and the schedule check is skipped.
                    // With wasValid false, nothing happens.
                    val previousEndTime = monitored.endTime.get()
                    val wasValid = monitored.lastValidityState.get()
                    // 1. Check if campaign has reached its end time
                    if (previousEndTime != null && currentTime >= previousEndTime) {
                        if (wasValid) {
                            Log.d(TAG, "Campaign $campaignId reached end time at $previousEndTime. Marking as invalid.")
                            monitored.lastValidityState.set(false)
                            notifyCampaignBecameInvalid(campaign, "end_time_reached")
                        }
                        // Because of this early return, a campaign past its stored end time is
                        // never re-evaluated against its schedule on later passes and stays
                        // invalid until it is registered again.
                        return@forEach
                    }

                    // 2. Check current schedule validity
                    val isCurrentlyValid = try {
                        restrictionEngine.isCampaignScheduled(
                            campaign.campaign_schedule,
                            campaign.player_tags
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "Error checking campaign schedule for $campaignId: ${e.message}", e)
                        // Falling back to wasValid makes an engine failure look like no change, so
                        // it triggers no notification, and the end time is refreshed only if it is
                        // still null.
                        wasValid // Maintain last state on error
                    }

                    // 3. Update end time if needed
                    if (isCurrentlyValid != wasValid || monitored.endTime.get() == null) {
                        // The end time is recomputed only when validity flips or none is stored
                        // yet. For example, a campaign going from invalid to valid picks up the
                        // end of its new window, and a failed lookup stores null so the next pass
                        // retries it.
                        val newEndTime = try {
                            restrictionEngine.getCampaignEndTime(campaign.campaign_schedule)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error getting end time for campaign $campaignId: ${e.message}", e)
                            null
                        }
                        monitored.endTime.set(newEndTime)
                    }

                    // 4. Handle state changes
                    when {
                        // The stored state is updated before listeners run, so
                        // isCampaignCurrentlyValid already reports the new value inside a
                        // callback.
                        isCurrentlyValid != wasValid -> {
                            monitored.lastValidityState.set(isCurrentlyValid)
                            if (isCurrentlyValid) {
                                Log.d(TAG, "Campaign $campaignId (${campaign.campaign_name}) became valid (was invalid)")
                                notifyCampaignBecameValid(campaign)
                            } else {
                                Log.d(TAG, "Campaign $campaignId (${campaign.campaign_name}) became invalid (was valid)")
                                notifyCampaignBecameInvalid(campaign, "schedule_changed")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // This per-campaign catch stops one failing campaign from skipping the rest of
                    // the pass.
                    Log.e(TAG, "Error checking validity for campaign ${monitored.campaign.campaign_id}: ${e.message}", e)
                    // Continue with next campaign
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Critical error in checkCampaignValidity: ${e.message}", e)
            // Don't rethrow - we want the monitoring to continue
        }
    }

    /**
     * Notifies all listeners that a campaign has become invalid.
     */
    private fun notifyCampaignBecameInvalid(campaign: Campaign, reason: String) {
        // The snapshot lets a listener add or remove listeners from inside its callback, and
        // because the lock is reentrant on the same thread, that call does not deadlock.
        synchronized(listenersLock) {
            // Create a copy to avoid concurrent modification
            validityChangeListeners.toList().forEach { listener ->
                try {
                    listener.onCampaignBecameInvalid(campaign, reason)
                } catch (e: Exception) {
                    Log.e(TAG, "Error notifying listener of campaign invalidity: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Notifies all listeners that a campaign has become valid.
     */
    private fun notifyCampaignBecameValid(campaign: Campaign) {
        // Same delivery rules as notifyCampaignBecameInvalid: a snapshot taken under the lock,
        // with each listener's errors caught separately.
        synchronized(listenersLock) {
            // Create a copy to avoid concurrent modification
            validityChangeListeners.toList().forEach { listener ->
                try {
                    listener.onCampaignBecameValid(campaign)
                } catch (e: Exception) {
                    Log.e(TAG, "Error notifying listener of campaign validity: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Adds a listener for campaign validity changes.
     * @param listener The listener to add
     */
    fun addValidityChangeListener(listener: CampaignValidityListener) {
        synchronized(listenersLock) {
            // Duplicate adds are ignored by equality, so a listener is notified at most once per
            // change.
            if (!validityChangeListeners.contains(listener)) {
                validityChangeListeners.add(listener)
                Log.d(TAG, "Added validity change listener. Total listeners: ${validityChangeListeners.size}")
            }
        }
    }
}
