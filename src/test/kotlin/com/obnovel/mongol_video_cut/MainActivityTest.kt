/*
 * Starts MainActivity under Robolectric and checks what it sets up: the ad_service method channel,
 * the task description label, and the two WeChat entry activities. Each test gets a new activity
 * and DartSide, and calls go through dart.call, which idles the main looper and fails if no reply
 * arrived.
 */
package com.obnovel.mongol_video_cut

import android.app.Activity
import android.app.ActivityManager
import com.obnovel.mongol_video_cut.wxapi.WXEntryActivity
import com.obnovel.mongol_video_cut.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity)
    }

    private fun adService(method: String, arguments: Any? = null) =
        dart.call("com.mongol.video.cut/ad_service", method, arguments)

    @Test
    fun adServiceAnswersSplashTypeAndNothingElseUnknown() {
        // setSplashType replies true; a method the channel does not handle replies notImplemented.
        assertEquals(Reply.Success(true), adService("setSplashType", mapOf("type" to 1)))
        assertEquals(Reply.NotImplemented, adService("showRewardAd"))
    }

    @Test
    fun privacyAgreementRoundTripsAndNonBooleanIsStoredAsFalse() {
        // Before anything is stored, the agreement reads false.
        assertEquals(Reply.Success(false), adService("isPrivacyAgreed"))
        assertEquals(Reply.Success(true), adService("setPrivacyAgreed", true))
        assertEquals(Reply.Success(true), adService("isPrivacyAgreed"))
        // A non-Boolean argument is stored as false, so the next read replies false even though
        // true was stored before.
        assertEquals(Reply.Success(true), adService("setPrivacyAgreed", "yes"))
        assertEquals(Reply.Success(false), adService("isPrivacyAgreed"))
    }

    @Test
    fun taskDescriptionLabelIsAppName() {
        // Reads the activity's private mTaskDescription by reflection, the label shown for the
        // task in recents.
        val description = ReflectionHelpers.getField<ActivityManager.TaskDescription>(activity, "mTaskDescription")
        assertEquals("Video Cut", description.label)
    }

    @Test
    fun weChatEntryActivitiesFinishAtOnce() {
        for (type in listOf<Class<out Activity>>(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
            // Each entry activity is already finishing once setup returns.
            assertTrue(type.simpleName, Robolectric.buildActivity(type).setup().get().isFinishing)
        }
    }
}
