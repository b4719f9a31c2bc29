/*
 * Gives every fragment an injected preferences helper, campaign cycler and log queue, plus the
 * media item it should show and an optional playlist controller. onCreate reads the media item
 * from the arguments. A host attaches a controller through addPlaylistController, after which
 * playNextMedia asks it to advance, but only when a media item was supplied.
 */
package com.brivatix.ai.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.domain.model.common.MediaItem
import com.brivatix.ai.playlist.CampaignCycler
import com.brivatix.ai.playlist.IPlaylistController
import com.brivatix.ai.utils.LogQueueManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(Fragment::class)
abstract class BaseFragment : Hilt_BaseFragment() {
    @Inject
    lateinit var mPref: SharedPrefsHelper

    @Inject
    lateinit var mPlaylist: CampaignCycler

    @Inject
    lateinit var logManager: LogQueueManager

    private var playlistController: IPlaylistController? = null

    var media: MediaItem? = null

    fun addPlaylistController(playlistController: IPlaylistController?) {
        this.playlistController = playlistController
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // This only runs when arguments exist, and a missing key leaves media null.
            media = requireArguments()[EXTRA_MEDIA] as MediaItem?
        }
    }

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    fun playNextMedia() {
        if (media != null) {
            playlistController?.nextMedia()
        }
    }

    protected fun playlistController(): IPlaylistController? {
        return playlistController
    }

    companion object {
        /**
         * The key under which onCreate reads the MediaItem from the arguments bundle.
         */
        const val EXTRA_MEDIA = " "
    }
}
