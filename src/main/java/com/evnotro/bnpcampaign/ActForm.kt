/*
 * A screen for editing one voter record taken from ObjGlobal.selectedPemilih: the user edits NIK,
 * address, phone, support choice and note, and can take a camera photo. On create it starts a
 * one-shot location fix that writes latitude and longitude into ObjGlobal, reads the user id from
 * bucket_enumerator and fills the form through setValue. Submitting copies the inputs into the v*
 * fields and runs validate. It then writes the row to bucket_dpt marked completed, posts the same
 * values through updateDpt, and marks the row synced only on HTTP 200. The screen finishes whether
 * or not the request succeeds.
 */
package com.evnotro.bnpcampaign

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import android.widget.Toast

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.ByteArrayOutputStream

import kotlinx.android.synthetic.main.act_form.*

import okhttp3.ResponseBody

import org.jetbrains.anko.db.update
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActForm : AppCompatActivity() {

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * Must hold every key that setValue and doSave read, because org.json getString and getInt
     * throw when a key is missing.
     */
    private var selectedData: JSONObject = JSONObject()
    /**
     * Both intervals are in milliseconds: updates every 10 s, and never faster than every 2 s.
     */
    private val updateInterval = 10000L
    private val fastestInterval = 2000L
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private val reqImageCapture = 1
    /**
     * Base64 JPEG of the photo, or empty when there is none; validate rejects an empty value.
     */
    private var mPhoto: String = ""
    private var vNik: String = ""
    private var vAlamat: String = ""
    private var vTelpon: String = ""
    /**
     * Starts empty and is only overwritten when a radio button is checked, so an unanswered group
     * leaves it empty and validate flags it.
     */
    private var vDukungan: String = ""
    private var vKeterangan: String = ""
    /**
     * Sent to the server with every updateDpt call; it is not written to bucket_dpt.
     */
    private var userId: String = ""

    @SuppressLint("Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_form)

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Started before the form is filled so a fix can arrive while the user types; the save
        // sends whatever ObjGlobal holds at that moment.
        requestLocationUpdate()

        selectedData = ObjGlobal.selectedPemilih

        card_photo.setOnClickListener {
            dispatchTakePictureIntent()
        }

        val dbLocal = database.writableDatabase
        // Precondition: bucket_enumerator must hold at least one row, and column index 1 of that
        // row is taken as the user id.
        val lineItems = dbLocal.rawQuery("SELECT * FROM bucket_enumerator LIMIT 1", null)
        lineItems.moveToFirst()
        userId = lineItems.getString(1)
        lineItems.close()
        dbLocal.close()

        // Must run after selectedData is assigned above, since it reads every field from it.
        setValue()


        with(btn_submit) {
            setOnClickListener {
                doSave()
            }
        }
    }

    /**
     * The local update runs before the network call, so the edit is kept as completed even when
     * the request fails and is_sync stays unset.
     */
    private fun doSave() {
        closeKeyboard()

        vNik = input_nik.text.toString()
        vAlamat = input_alamat.text.toString()
        vTelpon = input_phone.text.toString()

        val vSelectedId = input_dukungan.checkedRadioButtonId

        // checkedRadioButtonId is -1 when nothing is checked, which this test skips.
        if (vSelectedId > 0) {
            val vRadioBtn = findViewById<RadioButton>(vSelectedId)
            vDukungan = vRadioBtn.text.toString()
        }
        vKeterangan = input_keterangan.text.toString()

        if (validate()) {
            // Hiding the button while the request runs keeps the user from submitting the same
            // record twice.
            btn_submit.visibility = View.GONE
            progress.visibility = View.VISIBLE

            val dbLocal = database.writableDatabase
            dbLocal.update("bucket_dpt",
                    "coll_dukungan" to vDukungan,
                    "coll_keterangan" to vKeterangan,
                    "coll_nik" to vNik,
                    "coll_alamat" to vAlamat,
                    "coll_telpon" to vTelpon,
                    "coll_photo" to mPhoto,
                    "coll_latitude" to ObjGlobal.latitude,
                    "coll_longitude" to ObjGlobal.longitude,
                    "is_completed" to 1
            ).whereSimple("_id = ?", selectedData.getString("_id")).exec()
            dbLocal.close()

            // Arguments are positional: id, support, note, NIK, phone, address, user id, photo,
            // latitude, longitude. Note that phone comes before address, unlike the local update.
            getInterfaceService()
                    .updateDpt(selectedData.getString("_id"),vDukungan,vKeterangan,vNik,vTelpon,vAlamat,userId,mPhoto,ObjGlobal.latitude,ObjGlobal.longitude)
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                            finish()
                        }

                        override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                            // Requires exactly 200, so a 201 or 204, which isSuccessful also
                            // accepts, leaves is_sync unset.
                            if (response!!.isSuccessful && response.code() == 200) {
                                val dbLocal = database.writableDatabase
                                dbLocal.update("bucket_dpt",
                                        "is_sync" to 1
                                ).whereSimple("_id = ?", selectedData.getString("_id")).exec()
                            }
                            // Runs on every response, so a non-200 reply closes the screen just
                            // like a success does.
                            finish()
                        }

                    })
        }

    }

    /**
     * Clears the old errors first and then runs every check without stopping early, so all empty
     * fields are marked at once.
     */
    private fun validate(): Boolean {
        var valid = true

        input_nik.error = null
        input_alamat.error = null
        input_phone.error = null
        // A radio group cannot show an error itself, so the support error is put on its third
        // child button.
        findViewById<RadioButton>(input_dukungan.getChildAt(2).id).error = null
        input_keterangan.error = null

        if (vNik.isEmpty()) {
            input_nik.error = resources.getString(R.string.required)
            valid = false
        }

        if (vAlamat.isEmpty()) {
            input_alamat.error = resources.getString(R.string.required)
            valid = false
        }

        if (vTelpon.isEmpty()) {
            input_phone.error = resources.getString(R.string.required)
            valid = false
        }

        if (vDukungan.isEmpty()) {
            findViewById<RadioButton>(input_dukungan.getChildAt(2).id).error = resources.getString(R.string.required)
            valid = false
        }

        if (vKeterangan.isEmpty()) {
            input_keterangan.error = resources.getString(R.string.required)
            valid = false
        }

        // The photo has no input view to mark, so a toast reports it instead.
        if (mPhoto.isEmpty()) {
            Toast.makeText(this, resources.getString(R.string.required_photo), Toast.LENGTH_LONG).show()
            valid = false
        }

        return valid
    }

    private fun setValue() {
        input_provinsi.setText(selectedData.getString("coll_provinsi"))
        input_kota.setText(selectedData.getString("coll_kota"))
        input_kecamatan.setText(selectedData.getString("coll_kecamatan"))
        input_kelurahan.setText(selectedData.getString("coll_kelurahan"))
        // coll_tps is stored as a number and turned into text for display.
        input_tps.setText(selectedData.getInt("coll_tps").toString())
        input_nama.setText(selectedData.getString("coll_nama"))
        input_nik.setText(selectedData.getString("coll_nik"))
        input_gender.setText(selectedData.getString("coll_jenis_kelamin"))
        input_tempat_lahir.setText(selectedData.getString("coll_tempat_lahir"))
        input_alamat.setText(selectedData.getString("coll_alamat"))
        input_phone.setText(selectedData.getString("coll_telpon"))

        // Maps the stored text to a child index: "Mendukung / Memilih" becomes 0, "Ragu - ragu"
        // becomes 1, and any other non-empty text becomes 2. An empty value leaves no button
        // checked.
        if (selectedData.getString("coll_dukungan").length > 0) {
            if (selectedData.getString("coll_dukungan") == "Mendukung / Memilih") {
                findViewById<RadioButton>(input_dukungan.getChildAt(0).id).isChecked = true
            } else if (selectedData.getString("coll_dukungan") == "Ragu - ragu") {
                findViewById<RadioButton>(input_dukungan.getChildAt(1).id).isChecked = true
            } else {
                findViewById<RadioButton>(input_dukungan.getChildAt(2).id).isChecked = true
            }
        }

        input_keterangan.setText(selectedData.getString("coll_keterangan"))

        // Loading a saved photo into mPhoto lets validate pass without retaking it, and decoding
        // it fills the preview.
        if (selectedData.getString("coll_photo").length > 0) {
            mPhoto = selectedData.getString("coll_photo")
            val decodedString = Base64.decode(mPhoto, Base64.DEFAULT)
            val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            photo_preview.setImageBitmap(decodedByte)
        }

    }

    private fun dispatchTakePictureIntent() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(packageManager)?.also {
                startActivityForResult(takePictureIntent, reqImageCapture)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == reqImageCapture && resultCode == RESULT_OK) {
            val extras = data!!.extras
            // Without an output URI the camera returns only a small thumbnail in the "data" extra,
            // and that thumbnail is what gets stored.
            val imageBitmap = extras!!.get("data") as Bitmap
            photo_preview.setImageBitmap(imageBitmap)

            val byteArrayOutputStream = ByteArrayOutputStream()
            // JPEG quality 50 keeps the Base64 text sent to the server and stored in SQLite small.
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()

            // NO_WRAP yields a single line with no newline breaks, and setValue's DEFAULT decode
            // reads it back.
            mPhoto = Base64.encodeToString(byteArray, Base64.NO_WRAP)
        }
    }

    private fun closeKeyboard() {
        // Without a focused view there is no window token, so nothing is hidden.
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Called from onCreate, from onResume, and again from startLocationUpdates when fine location
     * is missing, so a first launch runs it twice.
     */
    private fun requestLocationUpdate() {

        mLocationRequest = LocationRequest()
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.interval = updateInterval
        mLocationRequest!!.fastestInterval = fastestInterval

        val settingsClient = LocationServices.getSettingsClient(this)
        val builder = LocationSettingsRequest.Builder()

        builder.addLocationRequest(mLocationRequest!!)
        val locationSettingRequest = builder.build()

        // The returned task is not observed, so the outcome of the settings check does not affect
        // the flow.
        settingsClient.checkLocationSettings(locationSettingRequest)

        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        // Updates start only when both coarse and fine location are granted.
                        if (report.areAllPermissionsGranted()) {
                            startLocationUpdates()
                        }

                        // A permanent denial cannot be asked again, so the user is sent to the app
                        // settings instead.
                        if (report.isAnyPermissionPermanentlyDenied) {
                            settingConfirm()
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>, token: PermissionToken) {
                        // Re-asks right away without showing any rationale.
                        token.continuePermissionRequest()
                    }
                }).onSameThread().check()
    }

    private fun startLocationUpdates() {
        // Re-checks fine location at the moment of the call, because requestLocationUpdates needs
        // it to be granted.
        if (ContextCompat.checkSelfPermission(this@ActForm, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            mFusedLocationClient!!.requestLocationUpdates(mLocationRequest,
                    object : LocationCallback() {
                        // Stores the coordinates as strings, which is the form both the SQLite
                        // update and updateDpt take.
                        override fun onLocationResult(locationResult: LocationResult) {
                            ObjGlobal.latitude = locationResult.lastLocation.latitude.toString()
                            ObjGlobal.longitude = locationResult.lastLocation.longitude.toString()
                            // Removing the callback after the first result makes each request a
                            // single fix, and the next onResume asks again.
                            mFusedLocationClient!!.removeLocationUpdates(this)
                        }
                    }, Looper.myLooper())

        } else {
            requestLocationUpdate()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen returns, for example from the app settings, so permission and
        // location are checked afresh.
        requestLocationUpdate()
    }

    private fun settingConfirm() {
        val alertDialog = AlertDialog.Builder(this)
        // Because the dialog is cancelable, back or an outside tap closes it without choosing
        // either button, and the screen stays open.
        alertDialog.setCancelable(true)
        alertDialog.setTitle(resources.getString(R.string.notice))
        alertDialog.setMessage(resources.getString(R.string.permission_notice))
        alertDialog.setPositiveButton(android.R.string.ok, { dialog, _ ->
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        })
        // Cancel closes the screen, since without location the form cannot save coordinates.
        alertDialog.setNegativeButton(android.R.string.cancel, { _, _ ->
            finish()
        })
        val alert = alertDialog.create()
        alert.show()

    }

}
