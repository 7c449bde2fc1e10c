/*
 * Checks the splash's routing: with no bucket_enumerator row it starts ActGates, and after
 * storeEnumerator writes one it starts ActDashboard.
 */
package com.evnotro.bnpcampaign

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class LaunchTest : AppTest() {
    private fun launch(): String? {
        val splash = Robolectric.buildActivity(ActSplash::class.java).setup().get()
        // Only 300 ms of main-looper time passes before the started screen is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun splashOpensLoginWithoutEnumeratorAndDashboardWithOne() {
        assertEquals(ActGates::class.java.name, launch())
        storeEnumerator()
        assertEquals(ActDashboard::class.java.name, launch())
    }
}
