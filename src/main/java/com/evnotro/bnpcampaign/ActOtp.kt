/*
 * Runs the second login step. The typed code is checked against ObjGlobal.otpTemp, set by
 * ActGates. On a match, the profile is requested with the PIN, phone and four area fields from
 * ObjGlobal.loginInfo. A 200 reply's enumerator object replaces all rows of the local
 * bucket_enumerator table in one transaction, then ActBio opens and this screen finishes. Non-2xx
 * replies and network errors both go to onFailure, which restores the verify button and shows the
 * login failure toast.
 */
package com.evnotro.bnpcampaign

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import okhttp3.ResponseBody
import org.jetbrains.anko.db.delete
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ActOtp : AppCompatActivity() {

    private var inputOtp = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_otp)
        findViewById<Button>(R.id.btn_verify).setOnClickListener {
            verify()
        }
    }

    /**
     * Exact string comparison; on a mismatch no request is made and the button stays visible.
     */
    private fun verify() {
        inputOtp = findViewById<EditText>(R.id.input_otp).text.toString()
        if (inputOtp == ObjGlobal.otpTemp) {
            checkUser()
        } else {
            Toast.makeText(this, resources.getString(R.string.otp_not_match), Toast.LENGTH_LONG).show()
        }
    }

    private fun checkUser() {
        closeKeyboard()
        findViewById<Button>(R.id.btn_verify).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        getInterfaceService().getBio(
                ObjGlobal.loginInfo.getString("coll_pin"),
                ObjGlobal.loginInfo.getString("coll_phone"),
                ObjGlobal.loginInfo.getString("coll_provinsi"),
                ObjGlobal.loginInfo.getString("coll_kota"),
                ObjGlobal.loginInfo.getString("coll_kecamatan"),
                ObjGlobal.loginInfo.getString("coll_kelurahan")
        ).enqueue(object : Callback<ResponseBody> {

            @SuppressLint("Recycle")
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    // isSuccessful covers codes 200 to 299, so a 2xx code other than 200 takes
                    // neither branch and the progress bar stays shown.
                    if (response.code() == 200) {
                        // The body must contain an enumerator object; getJSONObject throws
                        // otherwise.
                        val jsonResult = JSONObject(response.body()!!.string()).getJSONObject("enumerator")
                        val db = getDatabase(this@ActOtp).writableDatabase
                        // endTransaction commits the delete and insert together only because
                        // setTransactionSuccessful is called first; otherwise both roll back.
                        db.beginTransaction()
                        // The where clause "1=1" matches every row, so after this handler the
                        // table holds only the row inserted below.
                        db.delete("bucket_enumerator", "1=1")
                        val data = ContentValues()
                        // These seven keys are required; getString throws if any is missing.
                        data.put("_id", jsonResult.getString("_id"))
                        data.put("coll_pin", jsonResult.getString("coll_pin"))
                        data.put("coll_phone", jsonResult.getString("coll_phone"))
                        data.put("coll_provinsi", jsonResult.getString("coll_provinsi"))
                        data.put("coll_kota", jsonResult.getString("coll_kota"))
                        data.put("coll_kecamatan", jsonResult.getString("coll_kecamatan"))
                        data.put("coll_kelurahan", jsonResult.getString("coll_kelurahan"))
                        // Optional fields are put only when present; absent ones are left out of
                        // the insert.
                        if (jsonResult.has("coll_nama")) {
                            data.put("coll_nama", jsonResult.getString("coll_nama"))
                        }
                        if (jsonResult.has("coll_nik")) {
                            data.put("coll_nik", jsonResult.getString("coll_nik"))
                        }
                        if (jsonResult.has("coll_jenis_kelamin")) {
                            data.put("coll_jenis_kelamin", jsonResult.getString("coll_jenis_kelamin"))
                        }
                        if (jsonResult.has("coll_alamat")) {
                            data.put("coll_alamat", jsonResult.getString("coll_alamat"))
                        }
                        if (jsonResult.has("coll_photo")) {
                            data.put("coll_photo", jsonResult.getString("coll_photo"))
                        }
                        db.insert("bucket_enumerator", null, data)
                        db.setTransactionSuccessful()
                        db.endTransaction()
                        db.close()
                        openBio()
                    }
                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                findViewById<Button>(R.id.btn_verify).visibility = View.VISIBLE
                Toast.makeText(this@ActOtp, resources.getString(R.string.login_fail), Toast.LENGTH_LONG).show()
            }

        })
    }

    private fun openBio() {
        startActivity(Intent(this@ActOtp, ActBio::class.java))
        // finish removes this screen, so going back from ActBio does not return to code entry.
        finish()
    }

    private fun closeKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

}
