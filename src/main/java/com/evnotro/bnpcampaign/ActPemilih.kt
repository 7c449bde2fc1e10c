/*
 * Searches the local voter table by name or NIK, lists the matches and lets the user open one in a
 * form. Pressing Enter in the search field runs getList. getList queries bucket_dpt, rebuilds the
 * shared ObjGlobal.listPemilih as JSONObjects and then notifies the adapter. A tap calls
 * onPemilihClick, which stores the chosen row in ObjGlobal.selectedPemilih before starting
 * ActForm. onResume repeats the search with whatever term is still in the field, so the list is
 * rebuilt from the database each time the screen returns.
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
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.ethanhua.skeleton.RecyclerViewSkeletonScreen
import com.ethanhua.skeleton.Skeleton

import org.json.JSONObject

class ActPemilih : AppCompatActivity(), PemilihCallback {
    private var mAdapter: AdapterPemilih? = null
    private var rvPemilih: RecyclerView? = null
    private var skeleton: RecyclerViewSkeletonScreen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_pemilih)

        val mLayoutManager = LinearLayoutManager(this)
        rvPemilih = findViewById<RecyclerView>(R.id.rv_list_pemilih)
        rvPemilih!!.layoutManager = mLayoutManager
        mAdapter = AdapterPemilih(this)
        rvPemilih!!.adapter = mAdapter
        rvPemilih!!.itemAnimator = DefaultItemAnimator()

        val searchTerm = findViewById<EditText>(R.id.search_term)
        // Enter produces both a down and an up event. Only the up event runs the search and is
        // consumed. Other keys and the Enter down event return false, so normal typing still
        // reaches the field.
        searchTerm.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    closeKeyboard()
                    val thisSearchTerm = findViewById<EditText>(R.id.search_term)
                    val term = thisSearchTerm.text.toString()
                    // A blank term skips the query and leaves the current list as it is.
                    if(term.isNotEmpty()) {
                        getList(term)
                    }
                    return@OnKeyListener true
                }
            }
            false
        })
    }

    @SuppressLint("Recycle")
    private fun getList(term: String) {
        // The skeleton placeholder shows one row of the list_pemilih layout in place of the
        // adapter, only while this query runs on the main thread; it is hidden again before the
        // adapter is notified.
        skeleton = Skeleton.bind(rvPemilih)
                .adapter(mAdapter)
                .count(1)
                .color(R.color.colorLight)
                .angle(0)
                .load(R.layout.list_pemilih)
                .show()

        val db = getDatabase(this).writableDatabase
        // Both placeholders get the same pattern, so a row matches if either its name or its NIK
        // contains the term; for the term 3201 the pattern is %3201%.
        val query = "SELECT * FROM "+"bucket_dpt" +" WHERE coll_nama LIKE ? OR coll_nik LIKE ? ORDER BY coll_no"
        val pattern = "%" + term + "%"
        val result = db.rawQuery(query, arrayOf(pattern, pattern))
        // The shared list is cleared before it is filled, so a search with no matches leaves it
        // empty.
        ObjGlobal.listPemilih.clear()
        while(result.moveToNext()){
            val datObj = JSONObject()
            // Columns are read by position from SELECT *, so these indexes assume bucket_dpt's
            // column order. ActSync reads the same positions when uploading, so reordering the
            // table would shift both.
            datObj.put("id", result.getString(0))
            datObj.put("_id", result.getString(1))
            datObj.put("coll_provinsi", result.getString(2))
            datObj.put("coll_kota", result.getString(3))
            datObj.put("coll_kecamatan", result.getString(4))
            datObj.put("coll_kelurahan", result.getString(5))
            datObj.put("coll_tps", result.getInt(6))
            datObj.put("coll_no", result.getInt(7))
            datObj.put("coll_nama", result.getString(8))
            datObj.put("coll_nik", result.getString(9))
            datObj.put("coll_jenis_kelamin", result.getString(10))
            datObj.put("coll_tempat_lahir", result.getString(11))
            datObj.put("coll_alamat", result.getString(12))
            datObj.put("coll_telpon", result.getString(13))
            datObj.put("coll_dukungan", result.getString(14))
            datObj.put("coll_keterangan", result.getString(15))
            datObj.put("coll_photo", result.getString(16))
            datObj.put("is_sync", result.getInt(17))
            datObj.put("is_completed", result.getInt(18))
            datObj.put("coll_latitude", result.getString(19))
            datObj.put("coll_longitude", result.getString(20))
            ObjGlobal.listPemilih.add(datObj)
        }
        result.close()
        skeleton!!.hide()
        mAdapter!!.notifyDataSetChanged()
        db.close()
    }

    /**
     * The selected object reaches ActForm through the shared ObjGlobal field, not through the
     * Intent.
     */
    override fun onPemilihClick(obj: JSONObject) {
        ObjGlobal.selectedPemilih = obj
        startActivity(Intent(this, ActForm::class.java))
    }

    /**
     * Hides the keyboard only when some view has focus, because that view's window token is
     * needed.
     */
    private fun closeKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        val thisSearchTerm = findViewById<EditText>(R.id.search_term)
        val term = thisSearchTerm.text.toString()
        if(term.isNotEmpty()) {
            getList(term)
        } else {
            // With no term, the shared list is emptied so results from an earlier search are not
            // shown.
            ObjGlobal.listPemilih.clear()
            mAdapter!!.notifyDataSetChanged()
        }
    }
}
