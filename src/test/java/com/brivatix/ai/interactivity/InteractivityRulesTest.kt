package com.brivatix.ai.interactivity

import android.os.Looper
import com.brivatix.ai.data.interactivity.InteractivityMatcher
import com.brivatix.ai.data.interactivity.InteractivityScheduler
import com.brivatix.ai.data.interactivity.InteractivityStore
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.restriction.RestrictionEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The rules the interactivity triggers rest on: matching, propagation, gates and the clock-driven ones. */
@RunWith(RobolectricTestRunner::class)
class InteractivityRulesTest {
    private val engine = RestrictionEngine()
    private val prefs = SharedPrefsHelper(RuntimeEnvironment.getApplication())
    private val store = InteractivityStore(prefs, engine)

    private fun payload(vararg items: String) = """{"success":true,"interactivity":[${items.joinToString(",")}]}"""
    private fun stored(vararg items: String) = prefs.putString("device.details.interactivity", payload(*items))
    private fun ids(list: List<com.brivatix.ai.domain.model.interactivity.Interactivity>) = list.map { it.id }

    @Test
    fun touchesAreHitTestedInScreenPixels() {
        stored(
            // Designed at 1920x1080: on a 1280x720 screen the rect spans 0..640 x 0..360 (edges included).
            """{"id":"px","touch_region":true,"resolution_width":1920,"resolution_height":1080,
                "control":[{"x":0,"y":0,"width":960,"height":540}]}""",
            """{"id":"rel","touch_region":true,"propagate":true,"control":[{"relative":{"x":0.75,"y":0.5,"width":0.25,"height":0.5}}]}""",
            """{"id":"off","touch_region":false,"control":[{"any_region":true}]}""",
            """{"id":"raw","touch_region":true,"control":[{"x":1200,"y":700,"width":80,"height":20}]}""",
        )
        // The store hands the screen point and size on as pixels (its parameter names say fractions).
        assertEquals(listOf("px"), ids(store.matchTouch(640f, 360f, 1280, 720)))
        assertEquals(emptyList<String>(), ids(store.matchTouch(641f, 100f, 1280, 720)))
        assertEquals(listOf("rel"), ids(store.matchTouch(1000f, 400f, 1280, 720)))
        assertEquals(emptyList<String>(), ids(store.matchTouch(950f, 400f, 1280, 720)))
        // Without a design size the rect is in screen pixels; "rel" propagates, so "raw" matches too.
        assertEquals(listOf("rel", "raw"), ids(store.matchTouch(1250f, 710f, 1280, 720)))
        // No size reported: nothing matches.
        assertEquals(emptyList<String>(), ids(store.matchTouch(10f, 10f, 0, 720)))
        // any_region on an item whose touch_region is off never matches.
        assertEquals(listOf("px"), ids(store.matchTouch(1f, 1f, 1280, 720)))
    }

    @Test
    fun keysAndLocalApiValuesMatchAndPropagationCutsTheList() {
        stored(
            """{"id":"a","key_press":["Enter"],"propagate":true,"local_api":["play"]}""",
            """{"id":"b","key_press":[" ENTER "],"local_api":["vol\\d+"]}""",
            """{"id":"c","key_press":["enter"],"local_api":["(["]}""",
            """{"id":"paused","pause":true,"key_press":["enter"]}""",
            """{"key_press":["enter"]}""",
        )
        // Keys compare trimmed and case-blind; the first item that does not propagate ends the list.
        assertEquals(listOf("a", "b"), ids(store.matchKeyPress("enter ")))
        assertEquals(emptyList<String>(), ids(store.matchKeyPress(" ")))
        // Local API: substring first, else a whole-value regex; a broken regex matches nothing.
        assertEquals(listOf("a"), ids(store.matchLocalApi("PLAY_VIDEO")))
        assertEquals(listOf("b"), ids(store.matchLocalApi("VOL42")))
        assertEquals(emptyList<String>(), ids(store.matchLocalApi("set VOL42")))
        assertEquals(emptyList<String>(), ids(store.matchLocalApi("x(")))
        assertEquals(emptyList<String>(), ids(store.matchLocalApi("  ")))
        // Paused items and items without an id are dropped at parse; bad JSON gives no items.
        assertEquals(listOf("a", "b", "c"), ids(store.all()))
        assertEquals(emptyList<String>(), ids(InteractivityMatcher.parse("{not json")))
    }

    @Test
    fun gatesIdleTimeoutAndTimedEvents() {
        fun tag(t: String) = """{"type":"player_tag","operator":"in","values":["$t"]}"""
        stored(
            """{"id":"or","interactivity_timeout":30,"restriction_groups":[{"operator":" or ","restrictions":[${tag("lobby")},${tag("mall")}]}]}""",
            """{"id":"and","interactivity_timeout":10,"restriction_groups":[{"restrictions":[${tag("lobby")},${tag("mall")}]}]}""",
            """{"id":"always","interactivity_timeout":0,"schedule":{"always_play":true},"restriction_groups":[{"restrictions":[${tag("lobby")}]}]}""",
            """{"id":"emptyor","restriction_groups":[{"operator":"or","restrictions":[]}],
                "specific_time":["2030-01-01T10:00:00","2030-01-02T10:00:00"]}""",
            """{"id":"rec","restriction_groups":[{"restrictions":[{"type":"Time","operator":"Every_Hour ","values":[]}]}]}""",
            """{"id":"norec","restriction_groups":[{"restrictions":[{"type":"time","operator":"daily-repeat","values":[]}]}]}""",
        )
        val mall = listOf("mall")
        assertEquals(listOf("or", "always", "emptyor", "rec"), store.all().filter { store.isAllowedNow(it, mall) }.map { it.id })
        assertEquals(10, store.idleTimeoutSeconds())
        assertEquals("and", store.idleTimeoutItem()?.id)
        assertEquals(listOf("emptyor" to "2030-01-01T10:00:00", "emptyor" to "2030-01-02T10:00:00"),
            store.specificTimes().map { it.first.id to it.second })
        // The recurrence word reaches the scheduler in its own vocabulary; an unknown one yields nothing.
        assertEquals(listOf("rec" to "every-hour"), store.recurring().map { it.first.id to it.second })
    }

    @Test
    fun schedulerFiresSpecificTimesOnceAndRecurrencesEachPeriod() {
        val soon = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() + 5000))
        stored(
            """{"id":"at","specific_time":["$soon","2001-01-01T00:00:00"]}""",
            """{"id":"rec","restriction_groups":[{"restrictions":[{"type":"time","operator":"every_minute","values":[]}]}]}""",
        )
        val fired = mutableListOf<String>()
        val scheduler = InteractivityScheduler(store) { item, via -> fired += "${item.id} $via" }
        scheduler.reschedule()
        val looper = shadowOf(Looper.getMainLooper())
        // The first recurrence falls on the next whole minute, at most 60 s away.
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals(listOf("at specific_time:$soon", "rec recurring:every-minute"), fired.sorted())
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals(3, fired.size)
        scheduler.cancelAll()
        looper.idleFor(Duration.ofSeconds(120))
        assertEquals(3, fired.size)
    }
}
