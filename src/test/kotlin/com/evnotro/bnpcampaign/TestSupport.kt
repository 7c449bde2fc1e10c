package com.evnotro.bnpcampaign

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * Each test gets a new database file, a fresh ObjGlobal, location permission granted (the user's
 * part) and its own campaign-server replacement.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    private val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // LDbHelper keeps one instance per process; each test starts from a new database file.
        LDbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ObjGlobal.otpTemp = ""
        ObjGlobal.loginInfo = JSONObject()
        ObjGlobal.latitude = ""
        ObjGlobal.longitude = ""
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        server = StubServer()
    }

    @After
    fun tearDown() {
        server.stop()
        failing.stop(0)
    }

    /** Points the app at a port nobody listens on. */
    fun serverDown() {
        server.stop()
        System.setProperty("bnpcampaign.server.url", "http://127.0.0.1:9/")
    }

    /** Points the app at a server that answers every request with HTTP 500. */
    fun serverFails() {
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        System.setProperty("bnpcampaign.server.url", "http://127.0.0.1:" + failing.address.port + "/")
    }

    fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /** Runs the main looper, where Retrofit delivers its answers, until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The next screen started by any activity, taken off the host's list. */
    fun nextScreen(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    fun waitForScreen(activity: Activity, type: Class<*>) {
        var next: String? = null
        waitFor { nextScreen(activity).also { next = it } != null }
        assertEquals(type.name, next)
    }

    fun serverLogged(line: String) = waitFor { server.log.contains(line) }

    fun storeEnumerator(id: String = "enum-001", pin: Int = 1234, phone: String = "081234567890",
                        area: List<String> = listOf("Jawa Barat", "Bandung", "Coblong", "Dago")) {
        val row = ContentValues()
        row.put("_id", id)
        row.put("coll_pin", pin)
        row.put("coll_phone", phone)
        listOf("coll_provinsi", "coll_kota", "coll_kecamatan", "coll_kelurahan").zip(area).forEach { row.put(it.first, it.second) }
        getDatabase(app).writableDatabase.insert("bucket_enumerator", null, row)
    }

    /** The app's own sync fills bucket_dpt with the enumerator's area from the server. */
    fun syncVoters() {
        val sync = open(ActSync::class.java)
        waitForScreen(sync, ActDashboard::class.java)
    }

    fun query(sql: String, vararg args: String): List<List<String?>> {
        val cursor = getDatabase(app).readableDatabase.rawQuery(sql, args)
        return cursor.use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList() }
    }

    /** The host's part of a photo: a camera app that resolves and its thumbnail result. */
    fun takePhoto(activity: Activity, card: View) {
        val resolve = ResolveInfo()
        resolve.activityInfo = ActivityInfo().apply { packageName = "test.camera"; name = "test.camera.Capture" }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), resolve)
        card.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        thumbnail.eraseColor(0xFF336699.toInt())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", thumbnail))
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
}

