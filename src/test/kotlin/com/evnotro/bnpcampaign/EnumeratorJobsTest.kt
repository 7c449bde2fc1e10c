/*
 * Drives the enumerator's screens under Robolectric against the per-test stub server from AppTest:
 * login and OTP, the bio form, ActSync and ServSync, and the dashboard. Each test types into
 * fields and clicks. It then pumps the main looper through waitFor until a started screen, a
 * toast, a server log line or a finishing activity shows the outcome, and checks rows with query.
 * ObjGlobal.otpTemp and loginInfo carry the login from ActGates to ActOtp, and most later screens
 * need the bucket_enumerator row that storeEnumerator writes first. serverDown and serverFails
 * switch the server mid-test, so only calls made after them meet a dead port or HTTP 500.
 */
package com.evnotro.bnpcampaign

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.karumi.dexter.DexterActivity
import org.robolectric.annotation.Config
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import android.support.v7.app.AlertDialog

class EnumeratorJobsTest : AppTest() {

    /**
     * Fills both fields of a new ActGates and presses login; the answer arrives asynchronously, so
     * callers still wait on the returned activity.
     */
    private fun login(pin: String, phone: String): ActGates {
        val gates = open(ActGates::class.java)
        type(gates, R.id.input_pin, pin)
        type(gates, R.id.input_phone, phone)
        gates.findViewById<Button>(R.id.btn_login).performClick()
        return gates
    }

    @Test
    fun loginSendsTheCodeAndOpensOtp() {
        // This PIN and phone are a pair the stub server accepts, so an SMS goes out and ActOtp
        // starts.
        val gates = login("1234", "081234567890")
        waitForScreen(gates, ActOtp::class.java)
        // The code is five digits and must be the same one the logged SMS carries, so the code
        // ActOtp later checks is the one that was sent.
        assertTrue(ObjGlobal.otpTemp.matches(Regex("\\d{5}")))
        serverLogged("SMS to 081234567890: Kode OTP Anda " + ObjGlobal.otpTemp)
    }

    @Test
    fun loginRefusedOrUnreachableOrEmptyBringsTheButtonBack() {
        // An unknown PIN is a silent refusal: the button comes back, no screen starts and no toast
        // appears, unlike the unreachable case below.
        val gates = login("9999", "081234567890")
        val button = gates.findViewById<Button>(R.id.btn_login)
        waitFor { button.visibility == View.VISIBLE }
        assertNull(nextScreen(gates))
        assertNull(ShadowToast.getTextOfLatestToast())

        login("1234", "")
        assertTrue(server.log.none { it.startsWith("SMS") })

        // Once the server is gone the failure shows as login_fail and the button is visible again
        // for another try.
        serverDown()
        val offline = login("1234", "081234567890")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, offline.findViewById<Button>(R.id.btn_login).visibility)
    }

    @Test
    fun otpStoresTheEnumeratorAndOpensBio() {
        // The login fills ObjGlobal; a second ActOtp is then built by hand, since a started screen
        // is only recorded, and it reads the same globals.
        waitForScreen(login("1234", "081234567890"), ActOtp::class.java)
        val otp = open(ActOtp::class.java)
        type(otp, R.id.input_otp, ObjGlobal.otpTemp)
        otp.findViewById<Button>(R.id.btn_verify).performClick()
        waitForScreen(otp, ActBio::class.java)
        assertEquals(listOf(listOf("enum-001", "1234", "Dago")), query("SELECT _id, coll_pin, coll_kelurahan FROM bucket_enumerator"))
    }

    @Test
    fun wrongOtpOrUnknownEnumeratorIsRefused() {
        // Setting the code directly skips login; a wrong code is refused at once, without waiting,
        // so that comparison happens on the device.
        ObjGlobal.otpTemp = "12345"
        val otp = open(ActOtp::class.java)
        type(otp, R.id.input_otp, "54321")
        otp.findViewById<Button>(R.id.btn_verify).performClick()
        assertEquals(app.getString(R.string.otp_not_match), ShadowToast.getTextOfLatestToast())
        assertNull(nextScreen(otp))

        // Now the code matches but loginInfo names PIN 9999, which the server does not accept, so
        // verification ends in login_fail with the button shown again.
        ObjGlobal.loginInfo = JSONObject(mapOf("coll_pin" to "9999", "coll_phone" to "081234567890", "coll_provinsi" to "Jawa Barat",
            "coll_kota" to "Bandung", "coll_kecamatan" to "Coblong", "coll_kelurahan" to "Dago"))
        type(otp, R.id.input_otp, "12345")
        otp.findViewById<Button>(R.id.btn_verify).performClick()
        waitFor { otp.findViewById<Button>(R.id.btn_verify).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast())
        assertNull(nextScreen(otp))
    }

    @Test
    fun bioWithPhotoIsSavedSentAndOpensSync() {
        storeEnumerator()
        val bio = open(ActBio::class.java)
        assertEquals("Dago", bio.findViewById<EditText>(R.id.txt_kelurahan).text.toString())
        assertEquals("081234567890", bio.findViewById<EditText>(R.id.input_phone).text.toString())
        type(bio, R.id.input_nama, "Ujang")
        type(bio, R.id.input_nik, "3273010101900001")
        type(bio, R.id.input_alamat, "Jl. Dago 1")
        bio.findViewById<RadioButton>(R.id.gender_l).isChecked = true
        // takePhoto answers the camera request with an 8 × 8 thumbnail, which must appear in the
        // preview before submitting.
        takePhoto(bio, bio.findViewById(R.id.card_photo))
        assertNotNull(bio.findViewById<ImageView>(R.id.photo_preview).drawable)
        bio.findViewById<Button>(R.id.btn_submit).performClick()
        waitForScreen(bio, ActSync::class.java)
        assertEquals(listOf(listOf("Ujang", "L")), query("SELECT coll_nama, coll_jenis_kelamin FROM bucket_enumerator"))
        assertTrue(query("SELECT coll_photo FROM bucket_enumerator")[0][0]!!.isNotEmpty())
        serverLogged("bio of enum-001 updated")
    }

    @Test
    fun bioShowsTheStoredBioRequiresEveryFieldAndCanBeSentAgain() {
        // A second enumerator whose name and gender are already stored, so the form must show them
        // and check gender_p.
        storeEnumerator("enum-002", 5678, "081298765432")
        getDatabase(app).writableDatabase.execSQL("UPDATE bucket_enumerator SET coll_nama = 'Siti', coll_jenis_kelamin = 'P'")
        val bio = open(ActBio::class.java)
        assertEquals("Siti", bio.findViewById<EditText>(R.id.input_nama).text.toString())
        assertTrue(bio.findViewById<RadioButton>(R.id.gender_p).isChecked)

        // Only the name is cleared, yet alamat is flagged too because it was never stored; gender
        // gets no error since P is checked, and the missing photo is reported by toast.
        type(bio, R.id.input_nama, "")
        bio.findViewById<Button>(R.id.btn_submit).performClick()
        assertEquals(app.getString(R.string.required), bio.findViewById<EditText>(R.id.input_nama).error)
        assertEquals(app.getString(R.string.required), bio.findViewById<EditText>(R.id.input_alamat).error)
        assertNull(bio.findViewById<RadioButton>(R.id.gender_p).error)
        assertEquals(app.getString(R.string.required_photo), ShadowToast.getTextOfLatestToast())
        assertNull(nextScreen(bio))

        type(bio, R.id.input_nama, "Siti")
        type(bio, R.id.input_nik, "3171014101900002")
        type(bio, R.id.input_alamat, "Jl. Manggarai 5")
        takePhoto(bio, bio.findViewById(R.id.card_photo))
        // A complete form with the server down keeps the user on the screen with required_internet
        // and the submit button back.
        serverDown()
        bio.findViewById<Button>(R.id.btn_submit).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.required_internet) }
        assertEquals(View.VISIBLE, bio.findViewById<Button>(R.id.btn_submit).visibility)
        assertNull(nextScreen(bio))
    }

    /** A voter completed on the device and not uploaded yet. */
    private fun pendingUpload(id: String, photo: String = "AAAA") = getDatabase(app).writableDatabase.execSQL(
        "INSERT INTO bucket_dpt (_id, coll_dukungan, coll_keterangan, coll_nik, coll_telpon, coll_alamat, coll_photo, coll_latitude, coll_longitude, is_completed, is_sync) " +
            "VALUES (?, 'Ragu - ragu', 'tetangga', '3273014405850002', '0811', 'Jl. Dago 2', ?, '-6.9', '107.6', 1, 0)", arrayOf(id, photo))

    @Test
    fun syncUploadsCompletedVotersThenReplacesTheList() {
        storeEnumerator()
        pendingUpload("dpt-002")
        val sync = open(ActSync::class.java)
        // Sync uploads the pending row, downloads the area and then opens the dashboard by itself.
        waitForScreen(sync, ActDashboard::class.java)
        serverLogged("voter dpt-002 updated by enum-001")
        assertEquals(7, query("SELECT * FROM bucket_dpt WHERE coll_kelurahan = 'Dago'").size)
        // dpt-002 keeps the answer it uploaded and is now marked completed and synced.
        assertEquals(listOf(listOf("Ragu - ragu", "1", "1")), query("SELECT coll_dukungan, is_completed, is_sync FROM bucket_dpt WHERE _id = 'dpt-002'"))
        assertEquals(app.getString(R.string.sync_download_percent, "0%"), sync.findViewById<TextView>(R.id.sync_status).text.toString())
    }

    @Test
    fun syncUploadsMoreRowsThanOneCursorWindowHolds() {
        storeEnumerator()
        // Seven 320 kB photos overflow the 2 MB window the cursor first fills, so the uploads refill it.
        (1..7).forEach { pendingUpload("dpt-00$it", "A".repeat(320_000)) }
        waitForScreen(open(ActSync::class.java), ActDashboard::class.java)
        // 7 × 320,000 = 2,240,000 characters of photo, more than the 2,097,152 bytes of 2 MB; the
        // last row's log line shows the upload went on past the first window.
        serverLogged("voter dpt-007 updated by enum-001")
    }

    @Test
    fun syncFailuresToastAndDownloadFailureCloses() {
        storeEnumerator()
        // A pending row whose id the server does not know makes the upload fail.
        pendingUpload("nobody")
        val upload = open(ActSync::class.java)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // A failed upload shows required_internet, keeps the row and does not go on to the
        // dashboard.
        assertEquals(app.getString(R.string.required_internet), ShadowToast.getTextOfLatestToast())
        assertEquals(1, query("SELECT * FROM bucket_dpt").size)
        assertNull(nextScreen(upload))

        // With nothing pending only the download runs; an HTTP 500 answer, or below an unreachable
        // server, closes the activity without opening another screen.
        getDatabase(app).writableDatabase.execSQL("DELETE FROM bucket_dpt")
        serverFails()
        val refused = open(ActSync::class.java)
        waitFor { refused.isFinishing }
        assertNull(nextScreen(refused))

        serverDown()
        val download = open(ActSync::class.java)
        waitFor { download.isFinishing }
        assertNull(nextScreen(download))
    }

    /** Starts ServSync as the host does; [labels] gets each broadcast's label and percent. */
    private fun backgroundSync(labels: MutableList<String>): ServSync {
        // The host hands receivers the service's one Intent, so only the latest extras can be read.
        app.registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: Intent) {
                labels.add(intent.getStringExtra("label") + "|" + intent.getIntExtra("percent", -1))
            }
        }, android.content.IntentFilter("com.evnotro.bnpcampaign.ActSync"))
        return Robolectric.buildService(ServSync::class.java, Intent(app, ServSync::class.java)).create().startCommand(0, 1).get()
    }

    @Test
    fun backgroundSyncBroadcastsProgressToTheEnd() {
        storeEnumerator()
        pendingUpload("dpt-003")
        val labels = mutableListOf<String>()
        val service = backgroundSync(labels)
        // Its answers wait on the main looper, so the service must not have stopped yet.
        Thread.sleep(300)
        assertFalse(shadowOf(service).isStoppedBySelf)
        waitFor { labels.contains(app.getString(R.string.sync_download_percent, "100%") + "|100") }
        serverLogged("voter dpt-003 updated by enum-001")
        assertEquals(7, query("SELECT * FROM bucket_dpt").size)
        waitFor { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun backgroundSyncReportsARefusedUploadOrDownloadAndStops() {
        storeEnumerator()
        pendingUpload("nobody")
        val labels = mutableListOf<String>()
        // The unknown id makes the upload fail; the last broadcast carries required_internet with
        // percent 0, and the row stays.
        val upload = backgroundSync(labels)
        waitFor { shadowOf(upload).isStoppedBySelf }
        assertEquals(app.getString(R.string.required_internet) + "|0", labels.last())
        assertEquals(1, query("SELECT * FROM bucket_dpt").size)

        getDatabase(app).writableDatabase.execSQL("DELETE FROM bucket_dpt")
        serverFails()
        // The first receiver is still registered, so from here each broadcast is added to labels
        // twice; last() is unaffected.
        val download = backgroundSync(labels)
        waitFor { shadowOf(download).isStoppedBySelf }
        assertEquals(app.getString(R.string.required_internet) + "|0", labels.last())
    }

    @Test
    @Config(shadows = [ShadowFusedLocationClient::class])
    fun dashboardCardsOpenTheirScreensKeepsTheFixAndLogsOut() {
        storeEnumerator()
        val dashboard = open(ActDashboard::class.java)
        // The shadow client posts its fix to the main looper, so the coordinates appear only after
        // waitFor has run it.
        waitFor { ObjGlobal.latitude.isNotEmpty() }
        assertEquals("-6.8915", ObjGlobal.latitude)
        assertEquals("107.6107", ObjGlobal.longitude)
        // nextScreen takes each started activity off the list, so each click is checked against
        // its own screen only.
        mapOf(R.id.card_pemilih to ActPemilih::class.java, R.id.card_history to ActHistory::class.java,
            R.id.card_sync to ActSync::class.java, R.id.card_account to ActBio::class.java).forEach { (card, screen) ->
            dashboard.findViewById<View>(card).performClick()
            assertEquals(screen.name, nextScreen(dashboard))
        }
        // Logging out asks first; the positive button confirms, and idling the looper runs what
        // the click posted.
        dashboard.findViewById<View>(R.id.card_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // A confirmed logout opens ActSplash, finishes the dashboard and empties
        // bucket_enumerator.
        assertEquals(ActSplash::class.java.name, nextScreen(dashboard))
        assertTrue(dashboard.isFinishing)
        assertTrue(query("SELECT * FROM bucket_enumerator").isEmpty())
    }

    @Test
    fun permanentlyDeniedLocationOffersTheAppSettings() {
        storeEnumerator()
        // With both location permissions denied, the dashboard asks for them through Dexter's own
        // activity.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val dashboard = open(ActDashboard::class.java)
        val request = shadowOf(dashboard).nextStartedActivity
        // That request is replayed in a real DexterActivity so its permission result can be
        // answered with a denial for each permission asked.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, request).setup().get()
        val asked = shadowOf(dexter).lastRequestedPermission
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Other activities may have been started first, so started activities are taken off until
        // the details-settings one appears.
        val settings = generateSequence { shadowOf(dashboard).nextStartedActivity }
            .first { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        assertEquals("package:com.evnotro.bnpcampaign", settings.dataString)
    }
}
