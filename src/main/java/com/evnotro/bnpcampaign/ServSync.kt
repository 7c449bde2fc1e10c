/*
 * Runs a two-phase sync on the IntentService worker thread and reports progress as broadcasts
 * carrying "label" and "percent" extras. First it reads the user id from bucket_enumerator and
 * uploads each bucket_dpt row that is completed but not yet synced, one updateDpt call at a time.
 * Each successful response moves the cursor on and enqueues the next call, and the last one starts
 * getFromServer. That method replaces the whole bucket_dpt table with the server's list for the
 * enumerator's region. onHandleIntent blocks on a latch that every ending path counts down, so the
 * service lives until the asynchronous chain finishes.
 */
package com.evnotro.bnpcampaign

import android.annotation.SuppressLint
import android.app.IntentService
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.os.IBinder
import android.util.Log
import java.util.concurrent.CountDownLatch
import okhttp3.ResponseBody
import org.jetbrains.anko.db.delete
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ServSync : IntentService("ServSync") {

    /**
     * One Intent is reused for every broadcast, and each updateStatus call overwrites its extras.
     */
    private var intentCallBack: Intent? = null
    /**
     * Filled from column 1 of the first bucket_enumerator row and sent with every upload.
     */
    private var userId = ""
    /**
     * Holds the 1-based number of the upload being acknowledged, as a float so the percent
     * division is not integer division; with 4 rows, the successes report 25, 50, 75 and 100.
     */
    private var idxSync = 1f
    /** Counted down when the sync ends: IntentService stops the service once onHandleIntent returns. */
    private lateinit var done: CountDownLatch

    override fun onHandleIntent(inp: Intent?) {

        // A fresh latch per intent makes the await below wait for this run's chain only.
        done = CountDownLatch(1)
        intentCallBack = Intent()
        intentCallBack!!.action = "com.evnotro.bnpcampaign.ActSync"

        val db = this.database.writableDatabase
        db.beginTransaction()
        val qEnum = db.rawQuery("SELECT * FROM bucket_enumerator LIMIT 1", null)
        qEnum.moveToFirst()
        userId = qEnum.getString(1)
        qEnum.close()
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()

        // sendToServer returns as soon as the first call is enqueued, so the await keeps
        // onHandleIntent from returning early.
        sendToServer()
        done.await()
    }

    private fun updateStatus(label: String, percent: Int) {
        intentCallBack!!.putExtra("label", label)
        intentCallBack!!.putExtra("percent", percent)
        this.sendBroadcast(intentCallBack!!)
    }

    @SuppressLint("Recycle")
    private fun sendToServer() {
        updateStatus(this.resources.getString(R.string.sync_local_percent,"0%"), 0)

        val db = this.database.writableDatabase
        db.beginTransaction()
        // Selects only rows that are completed and not yet synced.
        val qDPT =
            db.rawQuery("SELECT * FROM bucket_dpt WHERE is_completed = 1 and is_sync = 0", null)

        val tDPT = qDPT.count
        if (tDPT > 0) {
            // Since the count is positive, this moves from before-first onto the first row.
            qDPT.moveToNext()
            doSentToServer(qDPT, tDPT)
            db.setTransactionSuccessful()
            db.endTransaction()
            // The database stays open while the uploads read the cursor; getFromServer closes it.
        } else {
            db.setTransactionSuccessful()
            db.endTransaction()
            db.close()
            qDPT.close()
            getFromServer()
        }

    }

    /**
     * Sends the current row's columns by index position, so the upload's field order depends on
     * bucket_dpt's column order. enqueue returns at once, and the next row is sent from the
     * response callback, not by nested calls on this stack.
     */
    private fun doSentToServer(qDPT: Cursor, tDPT: Int) {
        val iSrv = getInterfaceService()

        iSrv.updateDpt(
            qDPT.getString(1),
            qDPT.getString(14),
            qDPT.getString(15),
            qDPT.getString(9),
            qDPT.getString(13),
            qDPT.getString(12),
            userId,
            qDPT.getString(16),
            qDPT.getString(19),
            qDPT.getString(20)

        ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>?,
                response: Response<ResponseBody>?
            ) {
                if (response!!.isSuccessful) {
                    // Computed before the increment: with idxSync 2 and tDPT 5, this gives 40.
                    val percent = (idxSync / tDPT * 100).toInt()
                    val label = this@ServSync.resources.getString(
                        R.string.sync_local_percent,percent.toString() + "%"
                    )
                    updateStatus(label, percent)
                    idxSync++
                    if (qDPT.isLast) {
                        qDPT.close()
                        getFromServer()
                    } else {
                        qDPT.moveToNext()
                        doSentToServer(qDPT, tDPT)
                    }

                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                // The chain stops here, so the download cannot replace rows that are not uploaded.
                qDPT.close()
                // Reports the share already uploaded: failing on the 3rd of 5 rows leaves idxSync
                // at 3, so (3 - 1) / 5 * 100 gives 40.
                updateStatus(this@ServSync.resources.getString(R.string.required_internet), ((idxSync - 1) / tDPT * 100).toInt())
                done.countDown()
            }
        })
    }

    @SuppressLint("Recycle")
    private fun getFromServer() {
        updateStatus(this.resources.getString(R.string.sync_download_percent, "0%"), 0)
        val db = this.database.writableDatabase
        db.beginTransaction()
        // Only the first enumerator row is used; columns 4 to 7 give the region the download is
        // filtered by.
        val qEnum = db.rawQuery("SELECT * FROM bucket_enumerator LIMIT 1", null)
        qEnum.moveToFirst()
        val provinsi = qEnum.getString(4)
        val kota = qEnum.getString(5)
        val kecamatan = qEnum.getString(6)
        val kelurahan = qEnum.getString(7)
        qEnum.close()
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()

        val iSrv = getInterfaceService()
        iSrv.getDpt(
            provinsi,
            kota,
            kecamatan,
            kelurahan
        ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>?,
                response: Response<ResponseBody>?
            ) {
                if (response!!.isSuccessful) {
                    val db = this@ServSync.database.writableDatabase
                    db.beginTransaction()
                    // The delete and all inserts share one transaction, which is marked successful
                    // only after the loop ends.
                    db.delete("bucket_dpt","1=1")

                    // The body must be a JSON array of objects.
                    val listDpt = JSONArray(response.body()!!.string())
                    for (i in 0 until listDpt.length()) {
                        val iJson = listDpt.getJSONObject(i)

                        val values = ContentValues()
                        // These required keys go through getString or getInt, which throw
                        // JSONException when a key is absent.
                        values.put("_id", iJson.getString("_id"))
                        values.put("coll_provinsi", iJson.getString("coll_provinsi"))
                        values.put("coll_kota", iJson.getString("coll_kota"))
                        values.put("coll_kecamatan", iJson.getString("coll_kecamatan"))
                        values.put("coll_kelurahan", iJson.getString("coll_kelurahan"))
                        values.put("coll_tps", iJson.getInt("coll_tps"))
                        values.put("coll_no", iJson.getInt("coll_no"))
                        values.put("coll_nama", iJson.getString("coll_nama"))
                        values.put("coll_nik", iJson.getString("coll_nik"))
                        values.put("coll_jenis_kelamin", iJson.getString("coll_jenis_kelamin"))
                        values.put("coll_tempat_lahir", iJson.getString("coll_tempat_lahir"))
                        // Optional text fields that are missing are stored as empty strings.
                        values.put(
                            "coll_alamat",
                            if (iJson.has("coll_alamat")) iJson.getString("coll_alamat") else ""
                        )
                        values.put(
                            "coll_telpon",
                            if (iJson.has("coll_telpon")) iJson.getString("coll_telpon") else ""
                        )
                        values.put(
                            "coll_dukungan",
                            if (iJson.has("coll_dukungan")) iJson.getString("coll_dukungan") else ""
                        )
                        values.put(
                            "coll_keterangan",
                            if (iJson.has("coll_keterangan")) iJson.getString("coll_keterangan") else ""
                        )
                        values.put(
                            "coll_photo",
                            if (iJson.has("coll_photo")) iJson.getString("coll_photo") else ""
                        )
                        // When these flags are missing they default to 0, so such rows do not
                        // match the upload query, which needs is_completed = 1 and is_sync = 0.
                        values.put(
                            "is_sync",
                            if (iJson.has("is_sync")) iJson.getInt("is_sync") else 0
                        )
                        values.put(
                            "is_completed",
                            if (iJson.has("is_completed")) iJson.getInt("is_completed") else 0
                        )

                        values.put(
                            "coll_latitude",
                            if (iJson.has("coll_latitude")) iJson.getString("coll_latitude") else ""
                        )
                        values.put(
                            "coll_longitude",
                            if (iJson.has("coll_longitude")) iJson.getString("coll_longitude") else ""
                        )

                        db.insert("bucket_dpt", null, values)

                        // Progress per inserted row: the 3rd of 8 gives 3 / 8 * 100 = 37.5,
                        // truncated to 37.
                        val percent = (((i+1).toFloat() / listDpt.length()) * 100).toInt()
                        val label = this@ServSync.resources.getString(
                            R.string.sync_download_percent,percent.toString() + "%"
                        )
                        updateStatus(label, percent)
                    }
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    db.close()
                    // Releases onHandleIntent after a successful replace.
                    done.countDown()
                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                // Every download failure, HTTP or network, is logged and reported with the
                // required_internet label at 0 percent before the latch is released.
                Log.d("SyncSts", t.toString())
                updateStatus(this@ServSync.resources.getString(R.string.required_internet), 0)
                done.countDown()
            }

        })

    }

    /**
     * The service cannot be bound; it works only through started intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
