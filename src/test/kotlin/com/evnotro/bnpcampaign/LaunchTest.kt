package com.evnotro.bnpcampaign

import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun freshDatabase() = resetDatabase()

    private fun launch(): String? {
        val splash = Robolectric.buildActivity(ActSplash::class.java).setup().get()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun splashOpensLoginWithoutEnumeratorAndDashboardWithOne() {
        assertEquals(ActGates::class.java.name, launch())
        val row = ContentValues()
        row.put("_id", "e1")
        getDatabase(org.robolectric.RuntimeEnvironment.getApplication()).writableDatabase.insert("bucket_enumerator", null, row)
        assertEquals(ActDashboard::class.java.name, launch())
    }
}
