/*
 * Parses campaign JSON into a list of unpaused campaigns and hands them out round-robin through a
 * shared pointer. getNextCampaign advances the pointer, getCurrentCampaign reads it without moving
 * it, and setCampaignIndex repositions it. The list is copy-on-write and the pointer volatile so
 * that reads work across threads, but parse does not reset the pointer.
 */
package com.brivatix.ai.playlist

import android.util.Log
import com.google.gson.Gson
import com.brivatix.ai.FragmentFactory
import com.brivatix.ai.domain.model.campaign.Campaign
import com.brivatix.ai.domain.model.campaign.CampaignResponse
import com.brivatix.ai.domain.model.campaign.CampaignZone
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class CampaignCycler {
    private var mCampaigns = CopyOnWriteArrayList<Campaign>()
    @Volatile private var campaignPtr = -1
    private val TAG = CampaignCycler::class.java.simpleName
    private var playbackType = EPlaylist.publish_playlist.name

    enum class EPlaylist {
        publish_playlist,
        publish_campaign,
        playback_type
    }

    private val MEDIA_TYPE_CONTENT = "content"

    /**
     * Walks the zones recursively through each item's nested zones. It replaces the generic
     * content type with the result of passing the item's URL to FragmentFactory.
     */
    private fun normalizeMediaTypes(zones: List<CampaignZone>) {
        zones.forEach { zone ->
            zone.mediaItems.forEach { mediaItem ->
                if (mediaItem.mediaType == MEDIA_TYPE_CONTENT) {
                    mediaItem.mediaType = FragmentFactory.getMediaTypeFromUrl(mediaItem.mediaUrl)
                }

                mediaItem.zones?.let { nestedZones ->
                    if (nestedZones.isNotEmpty()) {
                        normalizeMediaTypes(nestedZones)
                    }
                }
            }
        }
    }

    private fun parseCampaign(jsonObject: JSONObject) {
        // Clearing first means that if Gson fails below, the list is left empty rather than
        // holding the old campaigns.
        mCampaigns.clear()
        val campaignResponse = Gson().fromJson(jsonObject.toString(), CampaignResponse::class.java)
        val campaigns = campaignResponse.data.playerCampaigns.filterNot { it.is_paused }

        campaigns.forEach { campaign ->
            normalizeMediaTypes(campaign.zones)
        }

        mCampaigns.addAll(campaigns)
    }

    /*--------------------------------------------------------------------------------------*/
    // Public function
    /*--------------------------------------------------------------------------------------*/
    fun clearCampaignList() { mCampaigns.clear() }

    fun parse(rawJson: String) : Boolean {
        if (rawJson.isBlank()) return false

        try {
            val responseObject = JSONObject(rawJson)
            Log.d(TAG, "Raw JSON: $rawJson")

            // Determine playback type
            playbackType = try {
                responseObject.getString("action")
            } catch (e: Exception) {
                val dataObject = responseObject.getJSONObject("data")
                dataObject.getString("playback_type")
            }

            // Only publish_campaign is accepted; any other value, including the other enum names,
            // is logged and gives false with the list untouched.
            when (playbackType) {
                EPlaylist.publish_campaign.name -> {
                    parseCampaign(responseObject)
                    return true
                }

                else -> Log.e(TAG, "Unknown playback type: $playbackType")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error parsing playlist response: ${e.message}")
            e.printStackTrace()
        }

        return false
    }

    val campaignList : List<Campaign> get() = mCampaigns

    val currentCampaign: Campaign? get() {
        if (mCampaigns.isNotEmpty()) {
            if (campaignPtr in 0..< mCampaigns.size)
                return mCampaigns[campaignPtr]
        }

        return null
    }

    fun getNextCampaign(): Campaign?
    {
        if (mCampaigns.isEmpty()) {
            Log.w(TAG, "getNextCampaign: No campaigns available")
            return null
        }

        // Wraps around: with 3 campaigns, a pointer of 2 becomes 0, and a stale pointer of 5 left
        // over after the list shrank to 2 also becomes 0.
        campaignPtr = (campaignPtr + 1) % mCampaigns.size
        Log.d(TAG, "getNextCampaign: $campaignPtr")
        return mCampaigns[campaignPtr]
    }

    val currentCampaignIndex get() = campaignPtr

    fun setCampaignIndex(idx: Int)
    {
        if (mCampaigns.isNotEmpty()) {
            // Out-of-range requests are clamped, so with 3 campaigns a request for 7 becomes 2 and
            // a request for -1 becomes 0.
            campaignPtr = idx.coerceIn(0, mCampaigns.size-1)
            Log.d(TAG, "setCampaignIndex: $campaignPtr")
        } else
            campaignPtr = -1
    }
}
