/*
 * Exercises the voter screens with an enumerator stored and the area synced from the stub server
 * before every test. ActPemilih searches on an Enter key release; a tapped row starts ActForm,
 * whose submit saves the answers on the device and then uploads them; ActHistory lists completed
 * voters and opens ActHistoryDetail. A started screen is only recorded, so tests build it again
 * with open(), which passes no Intent: the chosen voter reaches ActForm and ActHistoryDetail
 * through state outside the Intent. complete() edits bucket_dpt directly to set up finished and
 * pending rows.
 */
package com.evnotro.bnpcampaign

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class VoterJobsTest : AppTest() {

    /**
     * JUnit runs AppTest.setUp first, so the fresh database and granted permissions exist before
     * this login and sync.
     */
    @Before
    fun loggedInAndSynced() {
        storeEnumerator()
        syncVoters()
    }

    private fun search(activity: Activity, field: Int, term: String) {
        type(activity, field, term)
        // Only the key release is sent, and that is what makes the screens run the search.
        activity.findViewById<EditText>(field).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /** The list's rows as laid out on a screen [height] pixels high. */
    private fun rows(activity: Activity, list: Int, height: Int = 4000): List<View> {
        // Measures and lays out the list at 480 × height px so its children can be read; only rows
        // that fit get child views, and 4000 px holds every row in these tests.
        val rv = activity.findViewById<RecyclerView>(list)
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, height)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun names(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.list_nama).text.toString() }

    /**
     * Marks a voter finished with the given sync flag, an answer, a note and a real JPEG, so lists
     * colour it by sync state and forms show its photo.
     */
    private fun complete(id: String, sync: Int) = getDatabase(app).writableDatabase.execSQL(
        "UPDATE bucket_dpt SET is_completed = 1, is_sync = $sync, coll_dukungan = 'Ragu - ragu', coll_keterangan = 'catatan', coll_photo = '${photoBase64()}' WHERE _id = '$id'")

    private fun photoBase64(): String {
        val bytes = java.io.ByteArrayOutputStream()
        // A 4 × 4 JPEG at quality 50, Base64 without line breaks so it fits in one SQL string.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 50, bytes)
        return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP)
    }

    private fun openForm(term: String): ActForm {
        val pemilih = open(ActPemilih::class.java)
        search(pemilih, R.id.search_term, term)
        rows(pemilih, R.id.rv_list_pemilih)[0].findViewById<View>(R.id.card_list_pemilih).performClick()
        assertEquals(ActForm::class.java.name, nextScreen(pemilih))
        return open(ActForm::class.java)
    }

    @Test
    fun searchListsVotersByNameOrNikWithTheirStatus() {
        complete("dpt-002", 1)
        complete("dpt-003", 0)
        val pemilih = open(ActPemilih::class.java)
        search(pemilih, R.id.search_term, "s")
        val found = rows(pemilih, R.id.rv_list_pemilih)
        assertEquals(listOf("Dewi Lestari", "Budi Santoso", "Asep Sunandar"), names(found))
        val color = { row: View -> row.findViewById<TextView>(R.id.list_nama).currentTextColor }
        assertEquals(app.getColor(R.color.colorGreen), color(found[0]))
        assertEquals(app.getColor(R.color.colorOrange), color(found[1]))
        // The pending row shows its sync status with 0, the untouched row its input status with 0.
        assertEquals(app.getString(R.string.sts_sync, "0"), found[1].findViewById<TextView>(R.id.list_status_sync).text.toString())
        assertEquals(app.getString(R.string.sts_input, "0"), found[2].findViewById<TextView>(R.id.list_status_input).text.toString())
        // Scrolling a short screen down the whole area rebinds the coloured rows' holders to the last, unfinished row.
        complete("dpt-001", 1)
        complete("dpt-004", 1)
        search(pemilih, R.id.search_term, "327301")
        // At 10 px only the first rows get holders; scrolling 10000 px then reaches the end of the
        // area.
        rows(pemilih, R.id.rv_list_pemilih, 10)
        pemilih.findViewById<RecyclerView>(R.id.rv_list_pemilih).scrollBy(0, 10000)
        val ali = rows(pemilih, R.id.rv_list_pemilih, 10).last()
        assertEquals(listOf("Ali Akbar"), names(listOf(ali)))
        // Its name must have the NIK's colour, not a green left from an earlier binding.
        assertEquals(ali.findViewById<TextView>(R.id.list_nik).currentTextColor, color(ali))

        search(pemilih, R.id.search_term, "3273011511")
        assertEquals(listOf("Ali Akbar"), names(rows(pemilih, R.id.rv_list_pemilih)))
        // An empty term leaves the last result shown instead of listing everyone.
        search(pemilih, R.id.search_term, "")
        assertEquals(listOf("Ali Akbar"), names(rows(pemilih, R.id.rv_list_pemilih)))
    }

    @Test
    fun searchRepeatsOnReturn() {
        // The controller keeps the same activity so it can be paused and resumed.
        val controller = Robolectric.buildActivity(ActPemilih::class.java).setup()
        search(controller.get(), R.id.search_term, "Dewi")
        complete("dpt-002", 0)
        // Returning repeats the last search, so the row changed meanwhile shows input status 1.
        controller.pause().resume()
        assertEquals(app.getString(R.string.sts_input, "1"),
            rows(controller.get(), R.id.rv_list_pemilih)[0].findViewById<TextView>(R.id.list_status_input).text.toString())
    }

    @Test
    fun formSavesTheAnswersWithPositionAndSyncs() {
        // No location client runs here, so the fix the form saves is set directly.
        ObjGlobal.latitude = "-6.89"
        ObjGlobal.longitude = "107.61"
        val form = openForm("Dewi")
        assertEquals("Garut", form.findViewById<EditText>(R.id.input_tempat_lahir).text.toString())
        type(form, R.id.input_alamat, "Jl. Dago 2")
        type(form, R.id.input_phone, "0811")
        type(form, R.id.input_keterangan, "tetangga")
        form.findViewById<RadioButton>(R.id.dukungan_ragu).isChecked = true
        takePhoto(form, form.findViewById(R.id.card_photo))
        form.findViewById<Button>(R.id.btn_submit).performClick()
        waitFor { form.isFinishing }
        serverLogged("voter dpt-002 updated by enum-001")
        val saved = listOf("Ragu - ragu", "tetangga", "0811", "-6.89", "107.61", "1", "1")
        val columns = "SELECT coll_dukungan, coll_keterangan, coll_telpon, coll_latitude, coll_longitude, is_completed, is_sync FROM bucket_dpt WHERE _id = 'dpt-002'"
        // The sync flag is written after the server answers, so the row is awaited rather than
        // read once.
        waitFor { query(columns) == listOf(saved) }
        // A later full sync must not overwrite the answers saved on the device.
        syncVoters()
        assertEquals(listOf(saved), query(columns))
    }

    @Test
    fun formRequiresEveryAnswerAndThePhoto() {
        val form = openForm("Dewi")
        // Submitting untouched flags the three text answers and the support choice on
        // dukungan_tidak, not the NIK, which comes filled; the missing photo is toasted and the
        // row stays incomplete.
        form.findViewById<Button>(R.id.btn_submit).performClick()
        val required = app.getString(R.string.required)
        listOf(R.id.input_alamat, R.id.input_phone, R.id.input_keterangan).forEach {
            assertEquals(required, form.findViewById<EditText>(it).error)
        }
        assertNull(form.findViewById<EditText>(R.id.input_nik).error)
        assertEquals(required, form.findViewById<RadioButton>(R.id.dukungan_tidak).error)
        assertEquals(app.getString(R.string.required_photo), ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)
        assertEquals("0", query("SELECT is_completed FROM bucket_dpt WHERE _id = 'dpt-002'")[0][0])
    }

    @Test
    fun formShowsTheStoredAnswerAndStaysUnsyncedWithoutTheServer() {
        complete("dpt-002", 0)
        val form = openForm("Dewi")
        // A stored answer and photo are shown again when the form reopens.
        assertTrue(form.findViewById<RadioButton>(R.id.dukungan_ragu).isChecked)
        assertNotNull(form.findViewById<ImageView>(R.id.photo_preview).drawable)
        type(form, R.id.input_alamat, "Jl. Dago 2")
        type(form, R.id.input_phone, "0811")
        serverDown()
        // With the server down the form still closes; the answer is saved as completed but not
        // synced.
        form.findViewById<Button>(R.id.btn_submit).performClick()
        waitFor { form.isFinishing }
        assertEquals(listOf(listOf("1", "0")), query("SELECT is_completed, is_sync FROM bucket_dpt WHERE _id = 'dpt-002'"))

        // A new StubServer replaces the one serverDown stopped; the next sync uploads the pending
        // row and marks it synced.
        server = StubServer()
        syncVoters()
        serverLogged("voter dpt-002 updated by enum-001")
        assertEquals(listOf(listOf("1", "1")), query("SELECT is_completed, is_sync FROM bucket_dpt WHERE _id = 'dpt-002'"))
    }

    @Test
    fun formLeavesTheRowUnsyncedOnAnHttpError() {
        // An id the server does not know makes the upload answer with an error, and the form still
        // closes leaving the row unsynced.
        getDatabase(app).writableDatabase.execSQL("UPDATE bucket_dpt SET _id = 'unknown' WHERE _id = 'dpt-002'")
        complete("unknown", 0)
        val form = openForm("Dewi")
        type(form, R.id.input_alamat, "Jl. Dago 2")
        type(form, R.id.input_phone, "0811")
        form.findViewById<Button>(R.id.btn_submit).performClick()
        waitFor { form.isFinishing }
        assertEquals(listOf(listOf("1", "0")), query("SELECT is_completed, is_sync FROM bucket_dpt WHERE _id = 'unknown'"))
    }

    @Test
    fun historyListsCompletedVotersAndOpensTheDetail() {
        complete("dpt-001", 1)
        complete("dpt-003", 0)
        val history = open(ActHistory::class.java)
        // Only completed voters are listed, synced or not, in this order.
        assertEquals(listOf("Ahmad Fauzi", "Budi Santoso"), names(rows(history, R.id.rv_list_history)))
        // The search ignores case: budi finds Budi Santoso.
        search(history, R.id.search_history_term, "budi")
        val found = rows(history, R.id.rv_list_history)
        assertEquals(listOf("Budi Santoso"), names(found))
        found[0].findViewById<View>(R.id.card_list_history).performClick()
        assertEquals(ActHistoryDetail::class.java.name, nextScreen(history))
        val detail = open(ActHistoryDetail::class.java)
        // The detail shows the voter's stored fields and the answer set by complete().
        mapOf(R.id.input_nama to "Budi Santoso", R.id.input_tps to "1", R.id.input_tempat_lahir to "Cimahi",
            R.id.input_alamat to "Jl. Tubagus Ismail 7", R.id.input_dukungan to "Ragu - ragu", R.id.input_keterangan to "catatan"
        ).forEach { (id, text) -> assertEquals(text, detail.findViewById<EditText>(id).text.toString()) }
        assertTrue(detail.findViewById<ImageView>(R.id.photo_preview).drawable != null)
    }
}
