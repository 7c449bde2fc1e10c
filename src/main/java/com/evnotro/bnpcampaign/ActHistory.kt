/*
 * Lists completed records from the local bucket_dpt table, filtered by a search term that is
 * matched against coll_nama or coll_nik. Each row is copied into a JSONObject in
 * ObjGlobal.listHistory, the shared list the adapter is notified about. Tapping an item stores it
 * in ObjGlobal.selectedHistory and opens ActHistoryDetail. The list reloads on Enter in the search
 * box and on every onResume, using the current search text.
 */
package com.evnotro.bnpcampaign

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.ethanhua.skeleton.RecyclerViewSkeletonScreen
import com.ethanhua.skeleton.Skeleton
import org.json.JSONObject

class ActHistory : AppCompatActivity(), HistoryCallback {

    private lateinit var rvHistory : RecyclerView
    private lateinit var skeleton : RecyclerViewSkeletonScreen
    private lateinit var mAdapter : AdapterHistory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_history)
        val mLayoutManager = LinearLayoutManager(this)
        rvHistory = findViewById(R.id.rv_list_history)
        rvHistory.layoutManager = mLayoutManager
        mAdapter = AdapterHistory(this)
        rvHistory.adapter = mAdapter
        rvHistory.itemAnimator = DefaultItemAnimator()
        // Enter is acted on and consumed only on ACTION_UP; Enter's ACTION_DOWN falls through to
        // the trailing false, and every other key returns false through the else branch.
        findViewById<EditText>(R.id.search_history_term).setOnKeyListener { _, i, keyEvent ->
            when {
                i == KeyEvent.KEYCODE_ENTER -> if (keyEvent.action == KeyEvent.ACTION_UP) {
                    closeKeyboard()
                    val valueSearch = findViewById<EditText>(R.id.search_history_term).text.toString()
                    getList(valueSearch)
                    return@setOnKeyListener true
                }
                else -> return@setOnKeyListener false
            }
            false
        }
        // onResume follows onCreate and loads again with the search text, so on first start the
        // query runs twice.
        getList("")
    }

    @SuppressLint("Recycle")
    private fun getList(term: String) {
        // The skeleton is shown and hidden within this same call, because the query below runs
        // synchronously on the calling thread.
        skeleton = Skeleton.bind(rvHistory)
                .adapter(mAdapter)
                .count(1)
                .color(R.color.colorLight)
                .angle(0)
                .load(R.layout.list_history)
                .show()
        val db = getDatabase(this).writableDatabase
        // The term is bound as a parameter and wrapped in %, so "ab" becomes "%ab%" and matches
        // anywhere in the name or NIK. SQLite's LIKE ignores ASCII case by default. An empty term
        // gives "%%", which matches any non-null value.
        val cursor = db.rawQuery("SELECT * FROM bucket_dpt WHERE is_completed = 1 AND (coll_nama LIKE ? OR coll_nik LIKE ?) ORDER BY coll_no", arrayOf("%$term%", "%$term%"))
        // Cleared before filling, so the shared list holds only this query's rows.
        ObjGlobal.listHistory.clear()
        while (cursor.moveToNext()) {
            val obj = JSONObject()
            // Columns are read by position from SELECT *, so indexes 0 to 20 must follow the
            // table's column order; coll_tps, coll_no, is_sync and is_completed are read as ints.
            obj.put("id", cursor.getString(0))
            obj.put("_id", cursor.getString(1))
            obj.put("coll_provinsi", cursor.getString(2))
            obj.put("coll_kota", cursor.getString(3))
            obj.put("coll_kecamatan", cursor.getString(4))
            obj.put("coll_kelurahan", cursor.getString(5))
            obj.put("coll_tps", cursor.getInt(6))
            obj.put("coll_no", cursor.getInt(7))
            obj.put("coll_nama", cursor.getString(8))
            obj.put("coll_nik", cursor.getString(9))
            obj.put("coll_jenis_kelamin", cursor.getString(10))
            obj.put("coll_tempat_lahir", cursor.getString(11))
            obj.put("coll_alamat", cursor.getString(12))
            obj.put("coll_telpon", cursor.getString(13))
            obj.put("coll_dukungan", cursor.getString(14))
            obj.put("coll_keterangan", cursor.getString(15))
            obj.put("coll_photo", cursor.getString(16))
            obj.put("is_sync", cursor.getInt(17))
            obj.put("is_completed", cursor.getInt(18))
            obj.put("coll_latitude", cursor.getString(19))
            obj.put("coll_longitude", cursor.getString(20))
            ObjGlobal.listHistory.add(obj)
        }
        cursor.close()
        skeleton.hide()
        // The adapter is notified only after the whole list is rebuilt and the cursor closed.
        mAdapter.notifyDataSetChanged()
        db.close()
    }

    override fun onHistoryClick(obj: JSONObject) {
        ObjGlobal.selectedHistory = obj
        startActivity(Intent(this@ActHistory, ActHistoryDetail::class.java))
    }

    /**
     * Reloading here shows rows that changed while another activity was in front, keeping whatever
     * filter is typed.
     */
    override fun onResume() {
        super.onResume()
        val valueSearch = findViewById<EditText>(R.id.search_history_term).text.toString()
        getList(valueSearch)
    }

    private fun closeKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

}
