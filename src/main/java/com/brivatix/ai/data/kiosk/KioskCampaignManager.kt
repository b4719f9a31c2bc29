/*
 * Keeps the kiosk campaign schedule that arrives as raw messages, works out which campaign
 * document should be on screen, and tells registered listeners when to change, reload, go back,
 * end a session or show an approval prompt. handleMessage and restore supply the schedule.
 * downloadMissing fetches missing documents on the single io thread and marks them ready. evaluate
 * picks a winner among the ready entries and either shows it at once or queues it as pending. tick
 * runs every 5 s on the main looper: it applies a queued change when KioskSwapPolicy allows,
 * watches for silent or failing pages, and moves breaks and prompts along. All state is read and
 * written on the main thread; io work gets snapshots and posts its results back through main.
 */
package com.brivatix.ai.data.kiosk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.utils.LogLevel
import com.brivatix.ai.utils.LogQueueManager
import com.brivatix.ai.utils.TlsCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds the kiosk schedule sent by the frontend, decides which campaign should be
 * on screen at this moment, downloads the documents that are missing, and tells
 * the listeners when the kiosk page should change. Everything runs on the main
 * thread except the network and cache work.
 */
@Singleton
class KioskCampaignManager @Inject constructor(
    context: Context,
    private val logManager: LogQueueManager
) {

    companion object {
        private const val TAG = "Kiosk"

        /** How often the schedule is re-checked against the clock. */
        private const val TICK_MS = 5_000L
        /** How long a visible page may send no state before it counts as failed. */
        private const val SILENT_MS = 60_000L
        /** How long an approval on this screen may still switch the campaign immediately. */
        private const val SWITCH_NOW_MS = 120_000L
        /** How long signage returns after repeated page failures. */
        private const val FALLBACK_MS = 120_000L
        /** How long before a failed download batch is retried. */
        private const val RETRY_MS = 60_000L
        /** Failed reloads in a row before giving up on this campaign for a while. */
        private const val MAX_FAILURES = 3

        /**
         * Media type used for every JSON body sent by post.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Every callback has an empty default, so a listener overrides only what it needs. All
     * callbacks are made on the main thread, each wrapped in runCatching so a throwing listener
     * does not stop the others.
     */
    interface Listener {
        /** The kiosk started, changed or stopped. */
        fun onKioskChanged() {}
        /** Return to the previous page. */
        fun onBackRequested() {}
        /** The page should end the running customer session. */
        fun onEndSessionRequested() {}
        /** The page failed and should be reloaded. */
        fun onReloadRequested() {}
        /** The approval banner changed: shown, replaced or hidden. */
        fun onApprovalChanged(approval: KioskApproval?) {}
    }

    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so cache writes, downloads and status posts run in submission order and
     * never overlap each other; as a daemon it does not keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "kiosk-io").apply { isDaemon = true }
    }
    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback while
     * forEach is iterating.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * The same base is passed to the cache and to KioskMessage.parse.
     */
    private val frontendBase = "https://app.vendor.example"
    /** Base of the kiosk-runtime status and approval calls; the setting brivatix.kiosk.url first. */
    private val apiBase = System.getProperty("brivatix.kiosk.url") ?: "https://api.vendor.example/v1/"
    /**
     * Documents and the schedule are kept under filesDir/kiosk, and every call on this cache is
     * made from the io thread.
     */
    private val cache = KioskCache(File(appContext.filesDir, "kiosk"), frontendBase)
    /**
     * Built on first use, which is on the io thread. post derives per-call clients from it with
     * newBuilder.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .sslSocketFactory(TlsCompat.socketFactory, TlsCompat.trustManager)
            .build()
    }
    /**
     * Empty until start or restore fills it; while it is empty, approval answers fail at once and
     * status posts are skipped.
     */
    private var playerCode = ""

    /**
     * Replaced as a whole by handleMessage or restore and never edited in place.
     */
    var schedule: KioskScheduleSet = KioskScheduleSet.EMPTY
        private set
    /** Version ids whose document is downloaded and verified. */
    private val ready = mutableSetOf<String>()
    /** Downloads run at most one batch at a time; further requests wait. */
    private var downloading = false
    /**
     * Set when downloadMissing is called during a batch; the finishing batch then starts one more
     * pass, so documents for a schedule that arrived mid-batch still get fetched.
     */
    private var downloadAgain = false
    /**
     * The payload the kiosk page is running; null means signage is on screen.
     */
    var active: KioskPayload? = null
        private set
    /** What the kiosk page last reported about itself. */
    var pageState: KioskPageState = KioskPageState.NONE
        private set
    /** True while the kiosk page is not visible. */
    private var pageHidden = false
    /** Whether the surface is showing the kiosk page; setting it goes through setPageVisible. */
    var pageVisible: Boolean
        get() = !pageHidden
        @JvmName("assignPageVisible") set(value) = setPageVisible(value)
    /**
     * Start of the silence window checked against SILENT_MS. It is reset whenever the page is
     * shown, hidden, interrupted or recovered.
     */
    private var shownAt = 0L
    /**
     * When the current pending change or clear was queued; passed to KioskSwapPolicy.decide.
     */
    private var waitingSince = 0L
    /**
     * When the page was asked to end its session for the current pending change. It stays null
     * until then, so the request goes out only once per change.
     */
    private var endRequestedAt: Long? = null
    /**
     * Consecutive failures. It is reset by show, by any page state other than ERROR or LOADING,
     * and when the fallback starts.
     */
    private var failures = 0
    /** Content we wanted to show, waiting for the current session to end. */
    private var pending: KioskPayload? = null
    /**
     * True when nothing is scheduled any more; applying it returns to signage instead of switching
     * to another campaign.
     */
    private var pendingClear = false
    /** Signage shows again until this moment, then the kiosk page is tried again. */
    private var fallbackUntil: Long? = null
    /**
     * After this moment the next tick reruns downloadMissing. It is set after a failed batch, or
     * on restore when documents are missing.
     */
    private var retryAt: Long? = null
    /** Set once the cached schedule has been restored. */
    private var restored = false
    /** The last raw message acted on; an identical message is ignored. */
    private var lastHandledRaw = ""
    /** The break currently interrupting the kiosk, if any. */
    var currentBreak: KioskInterrupt? = null
        private set
    /**
     * Guards the tick loop so tickRunnable is posted only once however often start, restore or
     * handleMessage run.
     */
    private var timerStarted = false

    fun addListener(listener: Listener) { listeners.add(listener) }
    fun removeListener(listener: Listener) { listeners.remove(listener) }

    /**
     * For example, a fallbackUntil two minutes ahead keeps this false until that moment has
     * passed, even though active is set.
     */
    val showing: Boolean get() = active != null && currentBreak == null &&
        (fallbackUntil?.let { now() > it } != false)

    // --- Approvals -----------------------------------------------------------------

    /** Request ids already answered on this screen. */
    private val answered = mutableSetOf<String>()

    /** The approval prompt currently offered, if any. */
    var approvalPrompt: KioskApproval? = null
        private set

    /** Approvals in the schedule that are not answered yet and not expired. */
    val pendingApprovals: List<KioskApproval>
        get() {
            // Recomputed on every read, so an expired approval drops out at the next tick without
            // a new message.
            return schedule.approvals.filter { it.requestId !in answered && !it.expiredAt(now()) }
        }

    /**
     * Sends the answer to an approval prompt. After two failed attempts the
     * prompt stays for another try.
     */
    fun decideApproval(approval: KioskApproval, approve: Boolean, done: (KioskApprovalSend) -> Unit) {
        // done is always called on the main thread: directly when the screen is not paired,
        // otherwise from the main.post below.
        onMain {
            val word = if (approve) "approve" else "decline"
            val code = playerCode
            if (code.isEmpty()) {
                log("approval ${approval.requestId} $word not sent: the screen is not paired yet")
                done(KioskApprovalSend.FAILED)
                return@onMain
            }
            io.execute {
                val url = KioskApi.approvalUrl(apiBase, approval.requestId, code)
                val body = KioskApi.approvalBody(approve)
                // Up to two attempts; stop as soon as the answer is not a failure.
                var outcome = KioskApprovalSend.FAILED
                var status: Int? = null
                // A second attempt is sent only when the first one maps to FAILED; status keeps
                // the last attempt's code for the GONE log line.
                for (attempt in 0 until 2) {
                    status = post(url, body, 15)
                    outcome = KioskApprovalSend.of(status)
                    if (outcome != KioskApprovalSend.FAILED) break
                }
                main.post {
                    when (outcome) {
                        // Recording the id stops this prompt from being offered again. An approval
                        // also arms switchNow for that campaign for SWITCH_NOW_MS.
                        KioskApprovalSend.SENT -> {
                            answered.add(approval.requestId)
                            if (approve) {
                                switchNowCampaign = approval.campaignId
                                switchNowUntil = now() + SWITCH_NOW_MS
                            }
                            log("approval ${approval.requestId} $word", true)
                        }
                        KioskApprovalSend.GONE -> {
                            // The server will not take this answer: stop offering the prompt.
                            answered.add(approval.requestId)
                            // 409 gets the first reason; any other status mapped to GONE gets the
                            // second.
                            val reason = if (status == 409) "already decided or expired"
                            else "not for this screen"
                            log("approval ${approval.requestId} $word not applied: $reason (HTTP $status)", true)
                        }
                        KioskApprovalSend.FAILED ->
                            log("approval ${approval.requestId} $word could not be sent; the prompt stays", true, LogLevel.WARNING)
                    }
                    // Runs after answered has changed, so the next pending approval, or none,
                    // replaces the answered one.
                    updatePrompt()
                    done(outcome)
                }
            }
        }
    }

    private fun updatePrompt() {
        // Prompts are offered only while the kiosk is showing and visible, and kioskPromptAllowed
        // accepts the current page state.
        val allowed = kioskPromptAllowed(showing && !pageHidden, pageState)
        val approvals = pendingApprovals
        val current = approvalPrompt
        // Keep the prompt that is already shown while it is still pending; otherwise the first one.
        val next = if (allowed && approvals.isNotEmpty()) {
            if (current != null && approvals.any { it.requestId == current.requestId })
                approvals.first { it.requestId == current.requestId }
            else
                approvals.first()
        } else null
        // Compares ids only, so a refreshed approval object with the same id causes no callback;
        // both being null returns here too.
        if (next?.requestId == current?.requestId) return
        if (next != null) {
            log("approval ${next.requestId} shown: ${next.name} (${next.schedule.describe()})")
        } else if (current != null && !allowed) {
            log("approval ${current.requestId} waits for the customer session to end")
        }
        approvalPrompt = next
        listeners.forEach { runCatching { it.onApprovalChanged(next) } }
    }

    // --- Scheduling ----------------------------------------------------------------

    private fun evaluate() {
        // Resolve against the schedule's own time zone.
        val wall = KioskClock.wall(now(), schedule.timeZone)
        // Snapshot of the running payload used throughout this pass.
        val running = active
        // Only entries whose document is ready, or the running campaign, can win.
        val usable = schedule.entries.mapNotNull { entry ->
            when {
                entry.payload.versionId in ready -> entry
                // The running campaign stays usable even when its new version is not downloaded:
                // its entry carries the running payload, so the version comparison below matches
                // and the old version stays on air until the new one is ready.
                running != null && entry.payload.campaignId == running.campaignId ->
                    KioskScheduleEntry(running, entry.schedule, entry.source)
                else -> null
            }
        }
        // While the winner is still downloading, keep what is running.
        if (downloading && running != null) {
            // Resolved over all entries, ready or not. If the true winner is another campaign
            // still downloading, nothing changes, rather than queueing an interim winner or a
            // clear.
            val desired = KioskScheduleResolver.activeAt(wall, schedule.entries)
            if (desired != null && desired.payload.versionId !in ready &&
                desired.payload.campaignId != running.campaignId) {
                return
            }
        }
        val entry = KioskScheduleResolver.activeAt(wall, usable)
        logSummary(wall, entry, usable)
        // Branches are tried in order. For example, with A running and B ready and due, the last
        // branch queues B; later ticks find pending already equal to B, so waitingSince is not
        // moved forward.
        when {
            entry?.payload?.versionId == running?.versionId -> {
                pending = null
                pendingClear = false
            }
            // With nothing running there is no session to wait for, so the winner is shown at
            // once.
            running == null -> if (entry != null) {
                log("starting ${entry.payload.label} at ${kioskWhere(entry.payload.playerUrl)}", true)
                show(entry.payload)
            }
            // The guard keeps waitingSince from being reset on every tick while the clear waits.
            entry == null -> if (!pendingClear) {
                pendingClear = true
                pending = null
                waitingSince = now()
                endRequestedAt = null
                log("${running.label} is not scheduled now; signage once the session ends")
            }
            pending?.versionId != entry.payload.versionId -> {
                pending = entry.payload
                pendingClear = false
                waitingSince = now()
                endRequestedAt = null
                log("${entry.payload.label} is due; switches once the session ends")
            }
        }
    }

    /**
     * Starts a campaign fresh: failures and fallback are cleared, and pageState NONE starts the
     * silence window at shownAt.
     */
    private fun show(payload: KioskPayload) {
        active = payload
        pending = null
        pendingClear = false
        pageState = KioskPageState.NONE
        shownAt = now()
        failures = 0
        fallbackUntil = null
        notifyChanged()
    }

    /** Campaign approved on this screen; it may replace the running one at once until [switchNowUntil]. */
    private var switchNowCampaign: String? = null
    private var switchNowUntil = 0L

    /**
     * True only when the pending change is the campaign approved on this screen within its window;
     * the approval is consumed by the first match. A running session is asked to end, but the
     * switch still goes ahead.
     */
    private fun switchNow(now: Long): Boolean {
        val campaign = switchNowCampaign ?: return false
        // For example, an approval at t sets the window to t+120000; a tick at t+130000 clears it
        // and returns false.
        if (now > switchNowUntil) {
            switchNowCampaign = null
            return false
        }
        val next = pending ?: return false
        if (next.campaignId != campaign) return false
        switchNowCampaign = null
        if (pageState == KioskPageState.SESSION) {
            listeners.forEach { runCatching { it.onEndSessionRequested() } }
        }
        log("${next.label} was approved on this screen; switching now")
        return true
    }

    /**
     * The first tick comes TICK_MS after this call, not at once.
     */
    private fun startTimer() {
        if (timerStarted) return
        timerStarted = true
        main.postDelayed(tickRunnable, TICK_MS)
    }

    /**
     * Order matters: prompt, due download retry, evaluate, breaks, fallback expiry, visibility,
     * silence check, and finally the swap decision on what evaluate queued.
     */
    private fun tick() {
        updatePrompt()
        val now = now()
        val retry = retryAt
        if (retry != null && now > retry) {
            retryAt = null
            downloadMissing()
        }
        evaluate()
        updateBreak()
        val fallback = fallbackUntil
        // The fallback ends by re-showing the same campaign only when nothing is queued. Otherwise
        // the queued change takes over below.
        if (fallback != null && now > fallback && pending == null && !pendingClear) {
            fallbackUntil = null
            pageState = KioskPageState.NONE
            shownAt = now
            notifyChanged()
            return
        }
        val visible = showing && !pageHidden
        // While the kiosk is not visible but a change is queued, the page state is reset and the
        // swap decision still runs instead of returning, so that change does not wait for the page
        // to come back.
        if (!visible && active != null && (pending != null || pendingClear)) {
            fallbackUntil = null
            pageState = KioskPageState.NONE
            shownAt = now
        } else if (!visible) {
            return
        }
        // For example, shown at t with no state by t+60001 triggers recover. Resetting shownAt
        // means the next silence failure comes at least 60 s later.
        if (pageState == KioskPageState.NONE && now - shownAt > SILENT_MS) {
            shownAt = now
            recover("page sent no state in 60 s")
            return
        }
        if (pending != null || pendingClear) {
            // An approval on this screen bypasses the policy's wait.
            val decision = if (switchNow(now)) KioskSwapDecision.APPLY
            else KioskSwapPolicy.decide(pageState, waitingSince, now, endRequestedAt)
            when (decision) {
                KioskSwapDecision.WAIT -> Unit
                // Sent once per queued change, because endRequestedAt stays set until evaluate
                // queues a different change.
                KioskSwapDecision.REQUEST_END -> if (endRequestedAt == null) {
                    log("session running 15 min; asking the page to end it")
                    endRequestedAt = now
                    listeners.forEach { runCatching { it.onEndSessionRequested() } }
                }
                KioskSwapDecision.APPLY -> {
                    val running = active
                    // Reported before active is changed, because postStatus reads active to pick
                    // the version.
                    if (running != null) postStatus("idle")
                    if (pendingClear) {
                        log("${running?.label ?: "kiosk"} ended; back to scheduled signage", true)
                        pendingClear = false
                        active = null
                        pending = null
                        pageState = KioskPageState.NONE
                        fallbackUntil = null
                        // With no campaigns left, ready is emptied and the cache is wiped on io;
                        // the schedule is written back only when approvals remain.
                        if (schedule.entries.isEmpty()) {
                            ready.clear()
                            // Keep only the approvals on disk when no campaign is left.
                            val keep = schedule.takeIf { it.approvals.isNotEmpty() }
                            io.execute {
                                cache.clear()
                                if (keep != null) runCatching { cache.saveSchedule(keep) }
                            }
                        }
                        notifyChanged()
                        return
                    }
                    // Not null here: this point is reached only when pendingClear is false, which
                    // requires pending to be set.
                    val next = pending!!
                    log("switching to ${next.label} at ${kioskWhere(next.playerUrl)}", true)
                    show(next)
                }
            }
        }
    }

    /**
     * A break may start or end on any tick. When its id changes, the page state is reset and
     * listeners are told. The prompt is updated afterwards because showing depends on
     * currentBreak.
     */
    private fun updateBreak() {
        val now = now()
        val next = KioskBreakPolicy.next(
            currentBreak, schedule, active != null,
            pageState == KioskPageState.SESSION && !pageHidden, now
        )
        if (next?.id == currentBreak?.id) return
        log(if (next == null) "break over: kiosk back on screen" else KioskBreakPolicy.startLine(next), true)
        currentBreak = next
        pageState = KioskPageState.NONE
        shownAt = now
        notifyChanged()
        updatePrompt()
    }

    private fun notifyChanged() {
        listeners.forEach { runCatching { it.onKioskChanged() } }
    }

    // --- Low level -----------------------------------------------------------------

    private fun now() = System.currentTimeMillis()
    /**
     * Every message goes to logcat. Important ones are also queued to logManager under
     * player_logs; runCatching keeps a logging failure from breaking the caller.
     */
    private fun log(message: String, important: Boolean = false, level: LogLevel = LogLevel.INFO) {
        Log.i(TAG, message)
        if (important) runCatching { logManager.addLog("player_logs", "Kiosk: $message", level, "") }
    }

    /** Logs what is on air, and what is queued behind it, only when that changed. */
    private var lastSummary = ""
    /**
     * Called on every evaluate; the string compare keeps the log to one line per real change.
     * handleMessage clears lastSummary so a new schedule is always logged.
     */
    private fun logSummary(wall: KioskWall, entry: KioskScheduleEntry?, usable: List<KioskScheduleEntry>) {
        val next = KioskScheduleResolver.nextChange(wall, usable)
        val later = next?.let { "; next change ${KioskScheduleResolver.describeChange(wall, it)}" } ?: ""
        val summary = if (entry == null)
            "schedule: ${schedule.entries.size} campaign(s); nothing scheduled now; signage$later"
        else
            "schedule: ${schedule.entries.size} campaign(s); now showing ${entry.payload.label} " +
                "(${entry.schedule.describe()})$later"
        if (summary == lastSummary) return
        lastSummary = summary
        log(summary)
    }

    /**
     * On the main thread the block runs synchronously, so the caller sees its effects on return;
     * from other threads it runs later.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    /**
     * Reposts itself after each tick, so ticks are TICK_MS apart from the end of one to the start
     * of the next.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            tick()
            main.postDelayed(this, TICK_MS)
        }
    }

    /** The page failed to load: counts as a failure. */
    fun onPageLoadFailed(reason: String?) {
        onMain {
            recover(if (reason.isNullOrBlank()) "page failed to load" else "page failed to load ($reason)")
        }
    }

    /** What the page reported about its own content (see KioskPageState). */
    fun onPageState(state: KioskPageState) {
        onMain {
            // NONE is the reset value and is never taken from the page.
            if (state == KioskPageState.NONE) return@onMain
            if (state != pageState) log("page ${state.name.lowercase()}")
            pageState = state
            // ERROR counts a failure, LOADING leaves the count alone, and any other state proves
            // the page is alive and clears it.
            when (state) {
                KioskPageState.ERROR -> recover("page reported an error")
                KioskPageState.LOADING -> Unit
                else -> failures = 0
            }
            tick() // react immediately, do not wait for the next 5 s tick
        }
    }

    fun setPageVisible(visible: Boolean) {
        onMain {
            // A repeated call with the same visibility changes nothing.
            if (pageHidden == !visible) return@onMain
            pageHidden = !visible
            // Becoming visible or hidden restarts the silence window, so the page gets a full
            // SILENT_MS to report.
            pageState = KioskPageState.NONE
            shownAt = now()
            updatePrompt()
        }
    }

    /**
     * Each call reports error for the running version. For example, the first failure reloads
     * after 5 s and the second after 10 s; the third starts the 2 minute fallback and resets the
     * count.
     */
    private fun recover(reason: String) {
        failures++
        postStatus("error")
        if (failures >= MAX_FAILURES) {
            log("$reason; back to scheduled signage, retrying in 2 minutes", true, LogLevel.ERROR)
            main.removeCallbacks(reloadRunnable)
            fallbackUntil = now() + FALLBACK_MS
            failures = 0
            notifyChanged()
        } else {
            log("$reason; reloading (${failures}x)", true, LogLevel.WARNING)
            // Reload after a delay that grows with each failure.
            main.removeCallbacks(reloadRunnable)
            main.postDelayed(reloadRunnable, failures * 5_000L)
        }
    }

    /** Asks the listeners to go back; false when the kiosk is not showing. */
    fun requestBack(): Boolean {
        // Reads showing on the calling thread, and returns true before the callbacks have run.
        if (!showing) return false
        onMain { listeners.forEach { runCatching { it.onBackRequested() } } }
        return true
    }

    private val reloadRunnable = Runnable {
        listeners.forEach { runCatching { it.onReloadRequested() } }
    }

    fun handleMessage(raw: String) {
        onMain {
            // lastHandledRaw is stored only after a successful parse, so an unreadable message is
            // logged again each time it arrives.
            if (raw == lastHandledRaw) return@onMain
            val message = KioskMessage.parse(raw, frontendBase)
            if (message == null) {
                log("ignored an unreadable kiosk message")
                return@onMain
            }
            lastHandledRaw = raw
            schedule = message.schedule
            lastSummary = ""
            // Keeps only ids still present in the schedule, so the set stays small; an id that
            // leaves and later returns can be offered again.
            answered.retainAll(schedule.approvals.map { it.requestId }.toSet())
            if (schedule.approvals.isNotEmpty()) {
                log("${schedule.approvals.size} campaign(s) waiting for approval on this screen")
            }
            updatePrompt()
            log(
                if (message.clear) "schedule cleared: no kiosk campaigns on this screen"
                else "schedule received: ${schedule.entries.size} campaign(s)",
                true
            )
            startTimer()
            // Snapshot for the io thread, since schedule may be replaced before the save runs.
            val toSave = schedule
            io.execute {
                try {
                    cache.saveSchedule(toSave)
                } catch (e: Exception) {
                    main.post { log("could not save the schedule: ${e.message}") }
                }
            }
            // Downloads are started before evaluate, which can only pick entries already in ready;
            // anything still downloading waits for the batch to finish.
            downloadMissing()
            evaluate()
            updateBreak()
        }
    }

    fun start(code: String) {
        onMain {
            playerCode = code
            startTimer()
        }
    }

    /** Resumes the schedule kept on disk, once, while nothing is active yet. */
    fun restore() {
        onMain {
            // Only the first call while nothing is active reads the disk.
            if (restored || active != null) return@onMain
            restored = true
            if (playerCode.isEmpty()) {
                playerCode = SharedPrefsHelper(appContext).getString("device.details.code") ?: ""
            }
            io.execute {
                val cached = cache.readSchedule()
                // Only versions whose document is already on disk count as ready.
                val onDisk = cached?.versionIds?.filter { cache.hasDocument(it) } ?: emptyList()
                main.post {
                    if (cached == null || (cached.entries.isEmpty() && cached.approvals.isEmpty())) return@post
                    // A live message already arrived; it wins over the cache.
                    if (lastHandledRaw.isNotEmpty()) return@post
                    schedule = cached
                    updatePrompt()
                    startTimer()
                    if (cached.entries.isNotEmpty()) {
                        ready.addAll(onDisk)
                        log("resuming cached schedule: ${cached.entries.size} campaign(s)")
                        evaluate()
                        updateBreak()
                        // Missing documents make the next tick start a download batch.
                        if (ready.size < cached.versionIds.size) retryAt = now()
                    }
                }
            }
        }
    }

    // --- Networking, never on the main thread --------------------------------------

    private fun downloadMissing() {
        // Only one batch runs at a time; a call during a batch is folded into a single follow-up
        // pass.
        if (downloading) {
            downloadAgain = true
            return
        }
        downloading = true
        // Everything the io thread needs is copied here on the main thread, so it never touches
        // mutable state.
        val entries = schedule.entries.toList()
        val alreadyReady = ready.toSet()
        val activeVersion = active?.versionId
        // Only a schedule with no entries and nothing on screen wipes the whole cache.
        val wipe = schedule.entries.isEmpty() && active == null
        val keepSchedule = schedule.takeIf { it.approvals.isNotEmpty() }
        io.execute {
            var failed = false
            val fetched = mutableListOf<String>()
            for (entry in entries) {
                val versionId = entry.payload.versionId
                if (versionId in alreadyReady) continue
                // A document already on disk counts as fetched without being downloaded.
                if (cache.hasDocument(versionId)) {
                    fetched.add(versionId)
                    continue
                }
                val document = download(entry.payload)
                if (document == null) {
                    failed = true
                    continue
                }
                try {
                    cache.saveDocument(entry.payload, document)
                    fetched.add(versionId)
                    main.post { log("${entry.payload.label} downloaded (${entry.schedule.describe()})", true) }
                } catch (e: Exception) {
                    failed = true
                    main.post { log("could not save ${entry.payload.label}: ${e.message}") }
                }
            }
            // The running version is kept even when the schedule dropped it, so its document is
            // not pruned while it is on screen.
            val keep = entries.map { it.payload.versionId }.toMutableSet()
            if (activeVersion != null) keep.add(activeVersion)
            if (wipe) {
                cache.clear()
                if (keepSchedule != null) runCatching { cache.saveSchedule(keepSchedule) }
            } else {
                cache.prune(keep)
            }
            main.post {
                ready.addAll(fetched)
                // Trimmed against the schedule as it is now, which may have changed during the
                // batch, plus the running version.
                ready.retainAll(keep + schedule.versionIds + listOfNotNull(active?.versionId))
                // Any failure in the batch schedules one retry RETRY_MS later; a clean batch
                // cancels a pending retry.
                retryAt = if (failed) now() + RETRY_MS else null
                downloading = false
                if (downloadAgain) {
                    downloadAgain = false
                    downloadMissing()
                }
                // Runs after the follow-up pass is started, so evaluate sees the newly ready
                // documents while downloading may be true again.
                evaluate()
            }
        }
    }

    /** Downloads and validates one document; null when it failed or was rejected. */
    private fun download(payload: KioskPayload): String? {
        // Up to four attempts with 2, 5 and 10 s sleeps between them, all blocking the io thread.
        val delays = longArrayOf(2_000, 5_000, 10_000)
        for (attempt in 0..delays.size) {
            try {
                http.newCall(Request.Builder().url(payload.url).get().build()).execute().use { resp ->
                    when (resp.code) {
                        // A document that fails validation is returned as null at once and not
                        // retried.
                        200 -> {
                            val stream = resp.body?.byteStream() ?: throw IOException("empty answer")
                            val document = String(stream.use { readLimited(it) }, Charsets.UTF_8)
                            val problem = validateKioskDocument(payload, document)
                            if (problem != null) {
                                main.post { log("${payload.label} rejected: $problem", true, LogLevel.WARNING) }
                                return null
                            }
                            return document
                        }
                        404 -> {
                            // Not for this player: retrying would not help.
                            main.post { log("${payload.label} is not for this player (404)", true, LogLevel.WARNING) }
                            return null
                        }
                        else -> throw IOException("HTTP ${resp.code}")
                    }
                }
            } catch (e: Exception) {
                main.post { log("download of ${payload.label} failed (attempt ${attempt + 1}): ${e.message}") }
            }
            if (attempt == delays.size) break
            Thread.sleep(delays[attempt])
        }
        return null
    }

    /**
     * Sends nothing when no campaign is running or the screen is not paired; both values are read
     * on the calling thread.
     */
    private fun postStatus(state: String) {
        val running = active ?: return
        val code = playerCode
        if (code.isEmpty()) return
        io.execute {
            post(
                KioskApi.statusUrl(apiBase, running.versionId, code),
                KioskApi.statusBody(state),
                10
            )
        }
    }

    /** Posts JSON; the HTTP status, or null when the request failed. */
    private fun post(url: String, body: String, timeout: Long): Int? {
        // A per-call timeout comes from a derived client. Any exception becomes null, and only the
        // status code is read before the response closes.
        return try {
            val call = http.newBuilder().callTimeout(timeout, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(url).post(body.toRequestBody(JSON)).build())
            call.execute().use { it.code }
        } catch (e: Exception) { null }
    }

    /**
     * Reads in 64 KB chunks and throws once the total passes 10485760 bytes; the limit is checked
     * after each write, so up to one buffer more is held first. The throw is caught in download
     * and counts as a failed attempt.
     */
    private fun readLimited(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            if (out.size() > KIOSK_MAX_DOCUMENT_BYTES) throw IOException("document is over 10 MB")
        }
        return out.toByteArray()
    }

}
