/*
 * Synchronises the voter table with the server in two phases and then opens the dashboard.
 * onCreate first reads the user id from the first bucket_enumerator row. sendToServer needs that
 * id to upload every bucket_dpt row that is marked completed but not yet synced, one updateDpt
 * request at a time, with each callback starting the next. After the last upload, or at once when
 * nothing is pending, getFromServer fetches the voter list for the enumerator's area and replaces
 * the whole table with it. An upload error shows a toast and stops the chain; a download error
 * shows a toast and closes the activity.
 */
package com.evnotro.bnpcampaign

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import okhttp3.ResponseBody

import org.jetbrains.anko.db.delete
import org.json.JSONArray

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ActSync : AppCompatActivity() {
    /**
     * Set in onCreate from column 1 of the first bucket_enumerator row and sent with every upload;
     * the empty default is replaced before sendToServer runs.
     */
    private var userId: String = ""

    @SuppressLint("Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_sync)

        val db: SQLiteDatabase = getDatabase(this).writableDatabase
        db.beginTransaction()
        var cursor: Cursor = db.rawQuery("SELECT * FROM bucket_enumerator LIMIT 1", null)
        cursor.moveToFirst()
        // Needs at least one enumerator row; on an empty table moveToFirst returns false and
        // getString throws.
        userId = cursor.getString(1)
        cursor.close()
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()

        sendToServer()
    }

    @SuppressLint("Recycle")
    private fun sendToServer(){
        findViewById<TextView>(R.id.sync_status).text = resources.getString(R.string.sync_local_percent, "0%")

        val db: SQLiteDatabase = getDatabase(this).writableDatabase
        db.beginTransaction()
        val query = "SELECT * FROM bucket_dpt WHERE is_completed = 1 and is_sync = 0"
        val result = db.rawQuery(query, null)

        // Any count above zero starts the upload chain; zero skips straight to the download.
        val resultCnt = result.count
        if(resultCnt> 0){
            // Moves the cursor from before the first row onto it, because doSentToServer reads the
            // current row without moving first.
            result.moveToNext()
            doSentToServer(result, resultCnt)
            // The transaction ends as soon as the first request is queued; the callbacks run later
            // and only read the still-open cursor.
            db.setTransactionSuccessful()
            db.endTransaction()
            // The database stays open while the uploads read the cursor; getFromServer closes it.
        } else{
            db.setTransactionSuccessful()
            db.endTransaction()
            db.close()
            result.close()
            getFromServer()
        }
    }

    // Uploads the pending rows one by one, then downloads the fresh list
    private fun doSentToServer(toSync: Cursor, totalToSync: Int){
        val service = getInterfaceService()
        // Arguments are read by column position, in the order ActPemilih uses: 1 is _id, 14
        // coll_dukungan, 15 coll_keterangan, 9 coll_nik, 13 coll_telpon, 12 coll_alamat, 16
        // coll_photo, and 19 and 20 are latitude and longitude.
        service.updateDpt(
                toSync.getString(1),
                toSync.getString(14),
                toSync.getString(15),
                toSync.getString(9),
                toSync.getString(13),
                toSync.getString(12),
                userId,
                toSync.getString(16),
                toSync.getString(19),
                toSync.getString(20))
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        if (response!!.isSuccessful) {
                            findViewById<ProgressBar>(R.id.progress_circle).visibility = View.GONE
                            findViewById<ProgressBar>(R.id.progress_horizon).visibility = View.VISIBLE
                            // Each success advances one row and recurses. With three pending rows,
                            // the requests go out strictly in sequence and the download starts
                            // only after the third succeeds. The local is_sync flag is not changed
                            // here; the download that follows replaces every row with the server's
                            // values.
                            if(toSync.isLast){
                                toSync.close()
                                getFromServer()
                            } else {
                                toSync.moveToNext()
                                doSentToServer(toSync, totalToSync)
                            }
                        } else {
                            // A rejected upload closes the cursor and stops the chain, so the
                            // remaining rows are not sent and no download follows.
                            toSync.close()
                            Toast.makeText(this@ActSync, this@ActSync.resources.getString(R.string.required_internet), Toast.LENGTH_LONG).show()
                        }
                    }
                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        // A network failure ends the chain the same way as a rejected response.
                        toSync.close()
                        Toast.makeText(this@ActSync, this@ActSync.resources.getString(R.string.required_internet), Toast.LENGTH_LONG).show()
                    }
                })
    }

    @SuppressLint("Recycle")
    private fun getFromServer(){
        findViewById<TextView>(R.id.sync_status).text = resources.getString(R.string.sync_download_percent, "0%")

        val db: SQLiteDatabase = getDatabase(this).writableDatabase
        db.beginTransaction()
        val queryUser = "SELECT * FROM bucket_enumerator LIMIT 1"
        val resultUser = db.rawQuery(queryUser, null)
        resultUser.moveToFirst()
        // Columns 4 to 7 of the enumerator row give the area that is sent to getDpt.
        val provinsi = resultUser.getString(4)
        val kota = resultUser.getString(5)
        val kecamatan = resultUser.getString(6)
        val kelurahan = resultUser.getString(7)
        resultUser.close()
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()

        val service = getInterfaceService()
        service.getDpt(
                provinsi,
                kota,
                kecamatan,
                kelurahan)
                .enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // A non-successful response is passed to onFailure wrapped in an HttpException, so
                // it gets the same log, toast and delayed close as a network error.
                if (response!!.isSuccessful) {
                    val db = getDatabase(this@ActSync).writableDatabase
                    db.beginTransaction()
                    // Every local row is deleted inside the same transaction as the inserts, so
                    // after the commit the table holds exactly the downloaded list.
                    db.delete("bucket_dpt", "1=1")

                    val listDpt = JSONArray(response.body().string())
                    for (i in 0 until listDpt.length()) {
                        val datObj = listDpt.getJSONObject(i)
                        val newRow = ContentValues()
                        // Fields read with plain getString or getInt must be present, because
                        // org.json throws when a key is missing. The later optional fields default
                        // to an empty string, or to 0 for the two flags, so an object without
                        // coll_photo is stored with an empty photo.
                        newRow.put("_id", datObj.getString("_id"))
                        newRow.put("coll_provinsi", datObj.getString("coll_provinsi"))
                        newRow.put("coll_kota", datObj.getString("coll_kota"))
                        newRow.put("coll_kecamatan", datObj.getString("coll_kecamatan"))
                        newRow.put("coll_kelurahan", datObj.getString("coll_kelurahan"))
                        newRow.put("coll_tps", datObj.getInt("coll_tps"))
                        newRow.put("coll_no", datObj.getInt("coll_no"))
                        newRow.put("coll_nama", datObj.getString("coll_nama"))
                        newRow.put("coll_nik", datObj.getString("coll_nik"))
                        newRow.put("coll_jenis_kelamin", datObj.getString("coll_jenis_kelamin"))
                        newRow.put("coll_tempat_lahir", datObj.getString("coll_tempat_lahir"))
                        newRow.put("coll_alamat", if(datObj.has("coll_alamat")) datObj.getString("coll_alamat") else "")
                        newRow.put("coll_telpon", if(datObj.has("coll_telpon")) datObj.getString("coll_telpon") else "")
                        newRow.put("coll_dukungan", if(datObj.has("coll_dukungan")) datObj.getString("coll_dukungan") else "")
                        newRow.put("coll_keterangan", if(datObj.has("coll_keterangan")) datObj.getString("coll_keterangan") else "")
                        newRow.put("coll_photo", if(datObj.has("coll_photo")) datObj.getString("coll_photo") else "")
                        newRow.put("is_sync", if(datObj.has("is_sync")) datObj.getInt("is_sync") else 0)
                        newRow.put("is_completed", if(datObj.has("is_completed")) datObj.getInt("is_completed") else 0)
                        newRow.put("coll_latitude", if(datObj.has("coll_latitude")) datObj.getString("coll_latitude") else "")
                        newRow.put("coll_longitude", if(datObj.has("coll_longitude")) datObj.getString("coll_longitude") else "")
                        db.insert("bucket_dpt", null, newRow)
                    }

                    db.setTransactionSuccessful()
                    db.endTransaction()
                    db.close()
                    openDashboard()
                } else onFailure(call, HttpException(response))
            }
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                Log.d("SyncSts",t.toString())
                Toast.makeText(this@ActSync, this@ActSync.resources.getString(R.string.required_internet), Toast.LENGTH_LONG).show()
                // The activity closes after a 500 ms delay and no dashboard is opened.
                Handler().postDelayed({
                    finish()
                }, 500)
            }
        })

    }

    /**
     * Finishing here removes the sync screen from the back stack.
     */
    fun openDashboard(){
        startActivity(Intent(this, ActDashboard::class.java))
        finish()
    }


}
