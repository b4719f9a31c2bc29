/*
 * Plays one CampaignZone inside a white frame. The zone arrives serialized in the arguments, and
 * its media items seed a MediaPlaylist. The playlist's next media item is passed to
 * FragmentFactory, and the resulting BaseFragment is placed as a child in mainFrameLayout. Each
 * child gets this fragment as its IPlaylistController, so it can call back through stopCurrentItem
 * or nextMedia. onCreateView must build the frame and playlist before onViewCreated hands the zone
 * to handleZone.
 */
package com.brivatix.ai.ui.fragments.zone

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.brivatix.ai.FragmentFactory
import com.brivatix.ai.ResourceIds
import com.brivatix.ai.domain.model.campaign.CampaignZone
import com.brivatix.ai.domain.model.common.MediaItem
import com.brivatix.ai.playlist.IPlaylistController
import com.brivatix.ai.playlist.MediaPlaylist
import com.brivatix.ai.ui.fragments.BaseFragment
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job

@AndroidEntryPoint(Fragment::class)
class CompositionFragment() : Hilt_CompositionFragment(), IPlaylistController {

    /**
     * Assigned only in handleZone. It stays uninitialized when no zone argument was supplied.
     */
    private lateinit var parentCampaign: CampaignZone

    private lateinit var mainFrameLayout: FrameLayout

    /**
     * Cancelled in onStop. The null check skips the call while no job is held.
     */
    private var durationJob: Job? = null

    /**
     * Created anew in every onCreateView, so a recreated view starts with a fresh playlist.
     */
    private lateinit var mediaPlaylist: MediaPlaylist
    
    /**
     * Creates and returns the view hierarchy associated with the fragment.
     *
     * @param inflater The LayoutInflater object that can be used to inflate views
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(ResourceIds.layout.fragment_zone, container, false)
        mainFrameLayout = view.findViewById(ResourceIds.id.mainFrameLayout)
        // Gives a white backdrop, which shows whenever no child fragment fills the frame.
        mainFrameLayout.setBackgroundColor(Color.parseColor("#ffffff"))

        mediaPlaylist = MediaPlaylist()

        return view
    }

    /**
     * Called immediately after [onCreateView] has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once they know their view hierarchy has been completely created.

     * @param view The View returned by [onCreateView]
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the fragment has no bundle at all. A bundle without the key
        // yields null, and then nothing is loaded.
        val campaign = requireArguments().get(ARG_MESSAGE) as CampaignZone?
        if (campaign != null) handleZone(campaign)
    }

    override fun onStop() {
        super.onStop()
        // Stopping the job here keeps it from running after the fragment leaves the screen.
        durationJob?.cancel()
    }

    /**
     * This method handles the given [CampaignZone]: it initializes the playlist with the
     * zone's media items and loads the next media.
     * @see MediaPlaylist.initMediaPlaylist
     * @see MediaPlaylist.nextMedia
     * @see loadFragment
     */
    private fun handleZone(campaign: CampaignZone) {
        Log.d(TAG, "handle zone $campaign")

        parentCampaign = campaign
        // The playlist must be filled before its nextMedia is read on the next line.
        mediaPlaylist.initMediaPlaylist(campaign.mediaItems)

        loadFragment(mediaPlaylist.getNextMedia())
    }

    /**
     * display a fragment
     *
     * @param fragment to display
     */
    private fun displayFragment(fragment: BaseFragment) {
        // The controller is registered before the transaction is committed, so the child has it by
        // the time it starts.
        fragment.addPlaylistController(this)
        // replace drops any child already in the frame. commit schedules the transaction and does
        // not run it immediately.
        childFragmentManager.beginTransaction()
            .replace(ResourceIds.id.mainFrameLayout, fragment).commit()
    }

    /**
     * This method load [BaseFragment] from the given [MediaItem] and calls [displayFragment] to display it.
     * @param media to load the fragment from
     * @see displayFragment
     */
    private fun loadFragment(media: MediaItem) {
        // The factory may return null for a media item it cannot render, and then the frame keeps
        // its current content.
        val fragment = FragmentFactory.create(media)
        Log.d(TAG, "loadFragment: ${media.mediaType}")

        if (fragment != null) { // if there is information fragment to display
            displayFragment(fragment)
        }
    }

    /**
     * this method removes the fragment shown in the main frame layout.
     *
     * @param fragmentManager The [FragmentManager] used to manage the transactions.
     */
    private fun removeAllFragments(fragmentManager: FragmentManager) {
        // Find the currently added fragment with the specified container ID
        val currentFragment = fragmentManager.findFragmentById(ResourceIds.id.mainFrameLayout)

        // Start a transaction
        val transaction = fragmentManager.beginTransaction()

        // Remove the found fragment if it exists
        currentFragment?.let {
            // The transaction removes a child only when the container holds one.
            transaction.remove(it)
        }

        // The transaction is committed even when it is empty.
        transaction.commit()
    }

    /**
     * Function use to stop displaying the current media
     */
    override fun stopCurrentCampaign() {
        super.stopCurrentCampaign()
    }

    /**
     * Delegates to the default [IPlaylistController.stopCurrentItem] implementation.
     */
    override fun stopCurrentItem(mediaId: Long, forced: Boolean, notify: Boolean) {
        super.stopCurrentItem(mediaId, forced, notify)
    }


    /**
     * Called by a media fragment when an error or exception occurs; the zone's next item is loaded.
     */
    override fun nextMedia() {
        Log.d(TAG, "use this method when any error or exception occurs in the fragment")
        if (view != null && ::parentCampaign.isInitialized) loadFragment(mediaPlaylist.getNextMedia())
    }

    companion object {
        /**
         * Public, unlike ARG_MESSAGE, so callers can use it as a fragment tag.
         */
        const val TAG = "CompositionFragment"
        private const val ARG_MESSAGE = "message"

        fun newInstance(campaignZone: CampaignZone): CompositionFragment {
            val fragment = CompositionFragment()
            val args = Bundle()
            // Stored under the same key that onViewCreated reads. CampaignZone must be
            // Serializable for this call to compile.
            args.putSerializable(ARG_MESSAGE, campaignZone)
            fragment.arguments = args
            return fragment
        }
    }
}
