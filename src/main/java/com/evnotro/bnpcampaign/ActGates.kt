/*
 * Runs the first login step. The user's PIN and phone are sent to the authenticate endpoint along
 * with a five-digit code made on the device. If the reply's sts is "success", the code is saved in
 * ObjGlobal.otpTemp and ActOtp opens; ActOtp checks the typed code against it and reads the reply
 * kept in ObjGlobal.loginInfo. Any other outcome hides the progress bar and shows the button
 * again.
 */
package com.evnotro.bnpcampaign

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
import java.security.SecureRandom
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActGates : AppCompatActivity() {

    private var valuePin = ""
    private var valuePhone = ""
    /**
     * Set once per onCreate, so repeated taps on the same instance send the same code.
     */
    private var valueCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_login)
        // five-digit one-time code in [10000, 99999)
        valueCode = (SecureRandom().nextInt(99999 - 10000) + 10000).toString()
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            verify()
        }
    }

    private fun verify() {
        closeKeyboard()
        // The button stays hidden while a request is pending, so a second tap can't start another
        // one; every exit path below restores it.
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_login).visibility = View.GONE
        valuePin = findViewById<EditText>(R.id.input_pin).text.toString()
        valuePhone = findViewById<EditText>(R.id.input_phone).text.toString()
        // If either field is empty, no request is made and the UI is restored without a message.
        if (valuePin.isNotEmpty() && valuePhone.isNotEmpty()) {
            getInterfaceService().authenticate(valuePin, valuePhone, valueCode).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        val jsonResult = JSONObject(response.body()!!.string())
                        // Kept even when sts is not "success"; ActOtp later reads coll_pin,
                        // coll_phone and the four area fields from it.
                        ObjGlobal.loginInfo = jsonResult
                        // JSONObject.get throws if sts is absent, and any value other than
                        // "success" restores the button without a toast.
                        if (jsonResult.get("sts") == "success") {
                            generateOtp()
                        } else {
                            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                            findViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                        }
                    } else {
                        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                        findViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                        Toast.makeText(this@ActGates, resources.getString(R.string.login_fail), Toast.LENGTH_LONG).show()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    findViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                    Toast.makeText(this@ActGates, resources.getString(R.string.login_fail), Toast.LENGTH_LONG).show()
                }
            })
        } else {
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            findViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
        }
    }

    /**
     * Must run before openOtp, since ActOtp compares its input with otpTemp.
     */
    private fun generateOtp() {
        ObjGlobal.otpTemp = valueCode
        openOtp()
    }

    private fun openOtp() {
        startActivity(Intent(this@ActGates, ActOtp::class.java))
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
