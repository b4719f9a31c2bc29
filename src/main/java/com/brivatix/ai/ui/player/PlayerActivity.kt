/*
 * Hosts the player screen, turning each UI state from PlayerViewModel into what is drawn in
 * frameLayout. A state either swaps in one full-screen fragment or, for a campaign, builds one
 * child view per zone and loads a fragment into each. After some states it reports to the
 * now-playing reporter and announcer, and it sets the kiosk surface's blocks. It also applies
 * rotation and full-screen mode, and it asks for screen capture consent, whose result goes to
 * MqttClientService. Touches go to the interaction monitor, the interactivity handler and the
 * touch circle view. onCreate must set the lateinit views and kioskSurface before the observers
 * fire, and onResume starts the view model session.
 */
package com.brivatix.ai.ui.player

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.brivatix.ai.R
import com.brivatix.ai.data.PlayerSettings
import com.brivatix.ai.data.kiosk.KioskCampaignManager
import com.brivatix.ai.data.nowplaying.NowPlaying
import com.brivatix.ai.data.nowplaying.NowPlayingReporter
import com.brivatix.ai.data.nowplaying.PlaybackAnnouncer
import com.brivatix.ai.data.pop.UserInteractionMonitor
import com.brivatix.ai.data.remote.RemoteRecovery
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.service.MqttClientService
import com.brivatix.ai.data.tts.PlayerTtsEngine
import com.brivatix.ai.domain.model.campaign.Campaign
import com.brivatix.ai.domain.model.campaign.CampaignZone
import com.brivatix.ai.domain.model.campaign.Resolution
import com.brivatix.ai.interactivity.InteractivityHandler
import com.brivatix.ai.playlist.ZoneManager
import com.brivatix.ai.ui.fragments.connection.ConnectingFragment
import com.brivatix.ai.ui.fragments.download.DownloadFragment
import com.brivatix.ai.ui.fragments.nocontent.NoContentFragment
import com.brivatix.ai.ui.fragments.offhours.OffHoursFragment
import com.brivatix.ai.ui.fragments.paring.ParingFragment
import com.brivatix.ai.ui.fragments.stopped.StoppedFragment
import com.brivatix.ai.ui.fragments.zone.CompositionFragment
import com.brivatix.ai.ui.fragments.zone.ZoneFragment
import com.brivatix.ai.ui.kiosk.KioskSurface
import com.brivatix.ai.utils.TouchCircleView
import com.brivatix.ai.utils.Utils
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(AppCompatActivity::class)
class PlayerActivity : Hilt_PlayerActivity() {

    @Inject lateinit var nowPlayingReporter: NowPlayingReporter
    @Inject lateinit var playbackAnnouncer: PlaybackAnnouncer
    @Inject lateinit var kioskManager: KioskCampaignManager
    @Inject lateinit var ttsEngine: PlayerTtsEngine

    /**
     * Root layout handed to PlayerSettings.rotateView when a rotation state arrives.
     */
    private lateinit var mMainUI: ConstraintLayout
    private val TAG= "PlayerActivity"
    /**
     * Tags the screen capture consent request so onActivityResult acts only on its own result.
     */
    private val REQUEST_CODE_CAPTURE_PERMISSION = 1001
    private lateinit var playerViewModel: PlayerViewModel
    private lateinit var frameLayout: FrameLayout
    private lateinit var touchCircleView: TouchCircleView
    private lateinit var kioskSurface: KioskSurface
    private lateinit var interactivityHandler: InteractivityHandler
    private lateinit var sharedPrefsHelper: SharedPrefsHelper
    private lateinit var windowManager : WindowManager
    /**
     * Set by displayMedia and read by the public loadZoneFragment; if no campaign was shown yet,
     * that method passes an empty id.
     */
    private var currentCampaignId: String? = null
    /**
     * Captured once in onCreate so that each screen change can put back a fresh copy of the
     * layout's own background, undoing the white set for compositions; if the layout had none, the
     * background becomes null.
     */
    private var defaultFrameBackground: Drawable.ConstantState? = null
    /**
     * Main-looper handler for the delayed capture request; onDestroy clears it so the request
     * never runs after the activity is gone.
     */
    private val captureRequestHandler = Handler(Looper.getMainLooper())
    /**
     * Defaults to 1280 by 720 until the first campaign is shown.
     */
    private var currentCampaignResolution: Resolution = Resolution(1280, 720)

    /**
     * Clears every fragment the manager holds, including zone fragments in child views, and
     * restores the default background. commitNow then attaches the new fragment to frameLayout
     * before this method returns.
     */
    private fun displayFullScreenFragment(fragment: Fragment) {
        val fragmentManager: FragmentManager = supportFragmentManager
        removeAllFragments(fragmentManager)
        frameLayout.background = defaultFrameBackground?.newDrawable()
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayout, fragment)
        transaction.commitNow()
    }

    /**
     * Records the campaign, clears old fragments and zone views, then, for each zone, adds a view
     * built by ZoneManager and loads a fragment into it by view id. The view must be added first
     * so that its id exists as a container. A 625 by 625 campaign takes the composition path, and
     * a 1920 by 1080 one takes the ZoneFragment path.
     */
    private fun displayMedia(campaign: Campaign, playbackReason: String) {
        currentCampaignId = campaign.campaign_id
        currentCampaignResolution = campaign.resolution

        val fragmentManager = supportFragmentManager
        removeAllFragments(fragmentManager)
        frameLayout.removeAllViews()
        frameLayout.background = defaultFrameBackground?.newDrawable()

        // Exactly 625 by 625 marks a composition campaign, whose zones play through
        // CompositionFragment on white; any other size uses ZoneFragment per zone.
        if (campaign.resolution.height == COMPOSITION_RESOLUTION_THRESHOLD && campaign.resolution.width == COMPOSITION_RESOLUTION_THRESHOLD) {
            // White replaces the restored default background for the whole composition area.
            frameLayout.setBackgroundColor(Color.parseColor("#ffffff"))
            for (zone in campaign.zones) {
                val layoutView = ZoneManager.createLayout(zone, campaign.resolution, frameLayout)
                frameLayout.addView(layoutView)
                loadCompositionFragment(zone, layoutView.id)
            }
        } else {
            for ((index, zone) in campaign.zones.withIndex()) {
                val customView = ZoneManager.createLayout(zone,campaign.resolution,frameLayout)
                frameLayout.addView(customView)
                // The first zone is the main zone, the one that reports what is playing.
                val fragment = ZoneFragment.newInstance(zone, campaign.campaign_id,campaign.resolution, playbackReason, isMainZone = index == 0)
                loadZoneFragment(fragment, customView.id)
            }
        }
    }

    /**
     * Reuses the DownloadFragment already in frameLayout, so a second list adds to the running
     * downloads and does not restart them. Otherwise it shows a new full-screen one.
     */
    private fun downloadingScreen(mediaList:List<String>){
        val existingFragment = supportFragmentManager.findFragmentById(R.id.frameLayout)

        if (existingFragment is DownloadFragment && existingFragment.isAdded) {
            // DownloadFragment already exists, just add new downloads
            Log.d(TAG, "DownloadFragment already exists, adding new downloads")
            existingFragment.addNewDownloads(mediaList)
        } else {
            // No existing DownloadFragment, create a new one
            val downloadItems = mediaList.mapTo(ArrayList()) { it }

            val downloadFragment = DownloadFragment.newInstance(downloadItems)
            downloadFragment.setListener(object : DownloadFragment.OnDownloadsCompleteListener {
                override fun onDownloadsComplete() {
                    // This callback will be invoked when all downloads are finished; the pass logs
                    // the files still missing, then starts the signage again.
                    playerViewModel.onDownloadPassComplete()
                }
            })
            displayFullScreenFragment(downloadFragment)
        }
    }

    /**
     * A number string gives that angle, "90" gives 90, "landscape" gives 0 and "portrait" gives
     * -1.
     */
    private fun handleRotation(rotation: String){
        // "landscape" maps to 0 degrees; any other value that is not a number becomes -1, which
        // rotateView leaves as it is.
        val rotation = if (rotation == "landscape") "0" else rotation
        PlayerSettings.rotateView(rotation.toIntOrNull() ?: -1,mMainUI,windowManager)
    }

    /**
     * Loads one composition zone into its child view; no campaign id or reason is passed here.
     */
    private fun loadCompositionFragment(zone: CampaignZone, layoutId: Int) {
        Log.d("PlayerActivity", "loadZoneFragment: ${zone.width}")
        val compositionFragment = CompositionFragment.newInstance(zone)
        loadFragment(compositionFragment, layoutId)
    }

    /**
     * Builds a ZoneFragment from the remembered campaign id and resolution, falling back to an
     * empty id and 1280 by 720. No playback reason or main-zone flag is passed here.
     */
    fun loadZoneFragment(zone: CampaignZone, layoutId: Int) {
        Log.d("PlayerActivity", "loadZoneFragment: ${zone.width}")
        val campaignId = currentCampaignId ?: ""
        val zoneFragment = ZoneFragment.newInstance(zone, campaignId, currentCampaignResolution)
        loadZoneFragment(zoneFragment, layoutId)
    }

    /**
     * commitAllowingStateLoss commits even after the state is saved, where commit would throw; the
     * replace may run after this call returns.
     */
    private fun loadZoneFragment(fragment: ZoneFragment, layoutId: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(layoutId, fragment)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Same commit rule as loadZoneFragment, for any fragment type.
     */
    private fun loadFragment(fragment: Fragment, layoutId: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(layoutId, fragment)
        transaction.commitAllowingStateLoss()
    }

    /**
     * The removal commit is queued, not run at once, so a caller's later commitNow may execute
     * first.
     */
    private fun removeAllFragments(fragmentManager: FragmentManager) {
        // Remove every fragment held by the manager
        val transaction = fragmentManager.beginTransaction()
        val fragments = fragmentManager.fragments
        for (fragment in fragments) {
                if (fragment != null) {
                    transaction.remove(fragment)
                }
        }
        // Commit the transaction to update the UI
        transaction.commitAllowingStateLoss()
    }

    /**
     * Called from onResume so the bars are hidden again each time the activity returns. API 30 and
     * up use the insets controller, while older versions use the immersive sticky flags.
     */
    private fun setFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }

        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            // Set the content to appear under the system bars so that the
                            // content doesn't resize when the system bars hide and show.
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide the nav bar and status bar
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Opens the system screen capture consent dialog unless MqttClientService reports it already
     * has projection permission; the answer comes back through onActivityResult.
     */
    private fun startProjection() {
        if (MqttClientService.mediaProjectionApiPermissions) {
            Log.d(TAG, "media projection is already running ....!")
        } else {
            val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            @Suppress("DEPRECATION")
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE_CAPTURE_PERMISSION)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or denied dialog does nothing, and no new request is made until the next
        // onCreate. On success, the consent data and result code travel to MqttClientService as
        // the "data" and "result_code" extras.
        if (requestCode == REQUEST_CODE_CAPTURE_PERMISSION && resultCode == RESULT_OK) {
            val intent = Intent(this, MqttClientService::class.java)
            // Include the resultCode and data in your intent
            intent.putExtra("data", data)
            intent.putExtra("result_code", resultCode)
            startService(intent)
        }
    }

    /**
     * Views, kioskSurface and the handler are set up before the observers, because the observer
     * callbacks use all of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        frameLayout = findViewById(R.id.frameLayout)
        // Only the constant state is kept, so each restore builds a new drawable and never shares
        // one across views.
        defaultFrameBackground = frameLayout.background?.constantState
        mMainUI = findViewById(R.id.constraintLayout)
        touchCircleView = findViewById(R.id.touchCircleView)
        kioskSurface = KioskSurface(findViewById(R.id.kioskLayer), findViewById(R.id.kioskApprovalLayer), kioskManager, ttsEngine)
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Needs touchCircleView found before this call.
        PlayerSettings.init(this, touchCircleView)

        // Only request WRITE_SETTINGS permission on non-Fire TV devices
        if (!Utils.isFireTVDevice(this)) {
            PlayerSettings.checkAndRequestWriteSettingsPermission(this)
        }


        sharedPrefsHelper = SharedPrefsHelper(this)
        interactivityHandler =
            InteractivityHandler(this, sharedPrefsHelper, touchCircleView)
        playerViewModel = ViewModelProvider(this)[PlayerViewModel::class.java]
        // LiveData delivers states on the main thread while the activity is at least started, so
        // fragment transactions here run on the UI thread.
        playerViewModel.uiObserver().observe(this) { uiManager ->
            // The off-hours and stopped screens hold the kiosk page back while they show.
            if (uiManager !is PlayerViewModel.UIManager.ApplyRotation) kioskSurface.setBlocked(KioskSurface.BLOCK_SCREEN,
                uiManager is PlayerViewModel.UIManager.OffHoursScreen || uiManager is PlayerViewModel.UIManager.StoppedScreen)
            // ApplyRotation changes orientation only, so it leaves the screen block as it was.
            // Every other state sets the block, which clears it for media, downloads, connecting
            // and pairing.
            when (uiManager) {
                is PlayerViewModel.UIManager.ApplyRotation ->{
                    handleRotation(uiManager.rotation)
                }
                is PlayerViewModel.UIManager.DisplayMedia -> {
                    // Zone fragments are committed with state loss allowed, so they may attach
                    // after the reporter below is called.
                    displayMedia(uiManager.campaign, uiManager.playbackReason)
                    // The main zone's items then report as children of this layout.
                    nowPlayingReporter.layoutShown(uiManager.campaign, uiManager.playbackReason, publishFallback = true)
                }

                is PlayerViewModel.UIManager.DownloadingScreen -> {
                    downloadingScreen(uiManager.mediaList)
                }

                is PlayerViewModel.UIManager.NoContentScreen -> {
                    // No content counts as a shown screen for the reporter and as nothing playing
                    // for the announcer.
                    displayFullScreenFragment(NoContentFragment())
                    nowPlayingReporter.screenShown(NowPlaying.KEY_NO_CONTENT, NowPlaying.REASON_NO_CONTENT)
                    playbackAnnouncer.nothingPlaying()
                }
                is PlayerViewModel.UIManager.ConnectingScreen -> { 
                    // The connecting and pairing screens report nothing to the reporter or
                    // announcer.
                    displayFullScreenFragment(ConnectingFragment())
                }
                is PlayerViewModel.UIManager.ShowParingScreen -> {
                    // Handle pairing screen with message
                    displayFullScreenFragment(ParingFragment.newInstance(uiManager.message))
                }
                is PlayerViewModel.UIManager.OffHoursScreen -> {
                    // Off-hours reports the same way as no content, under its own key and reason.
                    displayFullScreenFragment(OffHoursFragment.newInstance(uiManager.state))
                    nowPlayingReporter.screenShown(NowPlaying.KEY_OFF_HOURS, NowPlaying.REASON_OFF_HOURS)
                    playbackAnnouncer.nothingPlaying()
                }
                is PlayerViewModel.UIManager.StoppedScreen -> {
                    // The stopped screen shows its reason and player code but reports nothing to
                    // the reporter or announcer.
                    displayFullScreenFragment(StoppedFragment.newInstance(uiManager.reason, uiManager.playerCode))
                }
            }
        }

        // A trigger that plays on top of the kiosk campaign holds the kiosk page back while it runs.
        playerViewModel.kioskTriggerOnTop().observe(this) { kioskSurface.setBlocked(KioskSurface.BLOCK_TRIGGER, it) }

        // After a short delay, request screen capture if the accessibility service is enabled and running
        // The 3000 ms delay gives the service time to start before its running state is checked;
        // it fires once per onCreate.
        captureRequestHandler.postDelayed(object : Runnable {
            // Asks only when the accessibility service is enabled, MqttClientService is running
            // and projection permission is not already held. startProjection checks the permission
            // flag again.
            override fun run() {
                if(MqttClientService.isAccessibilityServiceEnabled(this@PlayerActivity) && MqttClientService.isRunning){
                    if (!MqttClientService.mediaProjectionApiPermissions) {
                        startProjection()
                    }
                }
            }
        }, 3000)
    }

    /**
     * Drops the pending capture request and frees the kiosk surface before the activity is torn
     * down.
     */
    override fun onDestroy() {
        captureRequestHandler.removeCallbacksAndMessages(null)
        kioskSurface.release()
        super.onDestroy()
    }

    /**
     * Runs on every resume, including the first after onCreate, so playerViewModel is already set.
     */
    override fun onResume() {
        setFullScreenMode()
        playerViewModel.startSession(this)
        // Remote view reports whether the player is in front (RemoteControl frames).
        RemoteRecovery.setPlayerForeground(true)

        super.onResume()
    }

    override fun onPause() {
        // Pairs with onResume so remote view sees the player as in the background while it is
        // paused.
        RemoteRecovery.setPlayerForeground(false)
        super.onPause()
    }

    /**
     * The activity receives only touches that no view consumed. Each one is counted as an
     * interaction, then passed to the handler and the touch circle view before the default
     * handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Marks the plays on screen now as touched (user_touched in proof of play).
        UserInteractionMonitor.onInteraction()
        // Forward the event to the InteractivityHandler
        interactivityHandler.onTouchEvent(event)
        touchCircleView.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    companion object {
        /**
         * Width and height a campaign must both equal to be drawn as a composition.
         */
        private const val COMPOSITION_RESOLUTION_THRESHOLD = 625
    }
}
