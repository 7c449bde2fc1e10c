/*
 * Loads the single bucket_enumerator row into a bio form, lets the user take a camera photo, and
 * on submit validates the form, writes it to the local table and then sends it to the server
 * through updateBio. onCreate runs setValue before any input, so the fields, the gender radio and
 * mPhoto start from the stored row. doSave copies the views into the v* fields, and validate
 * checks those copies rather than the views. The photo travels as a Base64 JPEG string in mPhoto,
 * set from the stored row or by onActivityResult.
 */
package com.evnotro.bnpcampaign

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.ByteArrayOutputStream

import okhttp3.ResponseBody

import org.jetbrains.anko.db.update

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActBio : AppCompatActivity(){
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult; results with
     * any other code are ignored.
     */
    private val reqImageCapture = 1
    /**
     * Base64 text of the photo; an empty string means no photo yet, which validate rejects.
     */
    private var mPhoto:String = ""

    /**
     * Copies of the form values taken by doSave; vGender keeps its last value when no radio button
     * is checked.
     */
    private var vNama = ""
    private var vNik = ""
    private var vGender = ""
    private var vAlamat = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_bio)

        checkPermission()
        setValue()

        findViewById<CardView>(R.id.card_photo)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    dispatchTakePictureIntent()
                }
            })

        findViewById<Button>(R.id.btn_submit)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    doSave()
                }
            })
    }

    @SuppressLint("Recycle")
    private fun doSave() {
        closeKeyboard()

        vNama = findViewById<EditText>(R.id.input_nama).text.toString()
        vNik = findViewById<EditText>(R.id.input_nik).text.toString()

        val rGender = findViewById<RadioGroup>(R.id.input_gender)
        val rGenderId = rGender.checkedRadioButtonId
        // checkedRadioButtonId is -1 when nothing is checked, so reading is skipped and vGender
        // stays as it was (empty on a first pass).
        if(rGenderId > 0){
            vGender = findViewById<RadioButton>(rGenderId).text.toString()
        }

        vAlamat = findViewById<EditText>(R.id.input_alamat).text.toString()

        // Nothing is written or sent unless every check passes, and the button stays visible for
        // another try.
        if(!validate()){
            return
        }

        // Swapping the button for the progress bar stops repeat submits until the request ends;
        // onFailure swaps them back, while onResponse leaves the screen.
        findViewById<Button>(R.id.btn_submit).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

        // tulis offline
        val tDb = getDatabase(this).writableDatabase
        // The read of PIN and phone and the update share one transaction; at least one row must
        // exist, since moveToFirst's result is not checked before columns are read.
        tDb.beginTransaction()

        val qStatus = tDb.rawQuery("SELECT * FROM bucket_enumerator LIMIT 1",null)
        qStatus.moveToFirst()

        // Columns are read by position from SELECT *, so 2 is the PIN and 3 the phone,
        // the same index setValue shows as the phone.
        val rPin = qStatus.getInt(2)
        val rPhone = qStatus.getString(3)
        qStatus.close()

        // whereArgs("1=1") matches every row, so all rows of bucket_enumerator receive these
        // values, not only the one read above.
        tDb.update("bucket_enumerator",
                "coll_nama" to vNama,
                "coll_nik" to vNik,
                "coll_jenis_kelamin" to vGender,
                "coll_alamat" to vAlamat,
                "coll_photo" to mPhoto
                ).whereArgs("1=1").exec()

        // Marking success before endTransaction commits the update.
        tDb.setTransactionSuccessful()
        tDb.endTransaction()
        tDb.close()
        // tulis offline end

        getInterfaceService()
            .updateBio(rPin.toString(),rPhone, vNama, vNik,vGender, vAlamat, mPhoto)
            .enqueue(object : Callback<ResponseBody> {
                // Runs when the request cannot complete; the local write is already committed, so
                // only the server copy is missing and the form stays open.
                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    findViewById<Button>(R.id.btn_submit).visibility = View.VISIBLE
                    Toast.makeText(this@ActBio, resources.getString(R.string.required_internet), Toast.LENGTH_LONG).show()
                }
                // Retrofit calls onResponse for any HTTP reply, error statuses included, and the
                // body is not inspected, so every reply leads to ActSync.
                override fun onResponse(call: Call<ResponseBody>?, r: Response<ResponseBody>?) {
                    openSync()
                }
            })

    }

    /**
     * finish removes this screen from the back stack, so pressing back in ActSync does not return
     * to the form.
     */
    private fun openSync(){
        startActivity(Intent(this,ActSync::class.java))
        finish()
    }

    /**
     * Every check runs even after one fails, so all problems show at once; for example, an empty
     * alamat and no photo mark the alamat field, show the photo toast and return false.
     */
    private fun validate(): Boolean {
        var valid = true

        // Old errors are cleared first so a field fixed since the last try loses its marker.
        findViewById<EditText>(R.id.input_nama).error = null
        findViewById<EditText>(R.id.input_nik).error = null
        // The gender error is placed on the group's second child, because a RadioGroup has no
        // error text of its own.
        findViewById<RadioButton>(findViewById<RadioGroup>(R.id.input_gender).getChildAt(1).id).error = null
        findViewById<EditText>(R.id.input_alamat).error = null

        if (vNama.isEmpty()) {
            findViewById<EditText>(R.id.input_nama).error = resources.getString(R.string.required)
            valid = false
        } else {
            valid = true
        }

        if (vNik.isEmpty()) {
            findViewById<EditText>(R.id.input_nik).error = resources.getString(R.string.required)
            valid = false
        }

        if (vGender.isEmpty()) {
            findViewById<RadioButton>(findViewById<RadioGroup>(R.id.input_gender).getChildAt(1).id)
                .error = resources.getString(R.string.required)
            valid = false
        }

        if (vAlamat.isEmpty()) {
            findViewById<EditText>(R.id.input_alamat).error = resources.getString(R.string.required)
            valid = false
        }

        if(mPhoto.isEmpty()){
            Toast.makeText(this, resources.getString(R.string.required_photo), Toast.LENGTH_LONG).show()
            valid = false
        }


        return valid
    }

    /**
     * Fills the form from the first bucket_enumerator row by column position, so these indices
     * must follow the table's column order; like doSave, it needs the row to exist.
     */
    @SuppressLint("Recycle")
    private fun setValue(){
        val tDb = getDatabase(this).writableDatabase
        val qStatus = tDb.rawQuery("SELECT * FROM bucket_enumerator LIMIT 1",null)
        qStatus.moveToFirst()

        // status
        findViewById<EditText>(R.id.txt_provinsi).setText(qStatus.getString(4))
        findViewById<EditText>(R.id.txt_kota).setText(qStatus.getString(5))
        findViewById<EditText>(R.id.txt_kecamatan).setText(qStatus.getString(6))
        findViewById<EditText>(R.id.txt_kelurahan).setText(qStatus.getString(7))
        // status end

        // bio
        findViewById<EditText>(R.id.input_nama).setText(qStatus.getString(8))
        findViewById<EditText>(R.id.input_nik).setText(qStatus.getString(9))
        findViewById<EditText>(R.id.input_alamat).setText(qStatus.getString(11))
        findViewById<EditText>(R.id.input_phone).setText(qStatus.getString(3))

        // gender
        if(!qStatus.isNull(10)
            && qStatus.getString(10).isNotEmpty()){
            // Only the exact value "L" checks the first radio child; any other non-empty value
            // checks the second, and null or empty checks neither.
            if(qStatus.getString(10) == "L"){
                findViewById<RadioButton>(findViewById<RadioGroup>(R.id.input_gender).getChildAt(0).id).isChecked =
                    true
            }else{
                findViewById<RadioButton>(findViewById<RadioGroup>(R.id.input_gender).getChildAt(1).id).isChecked =
                    true
            }

        }

        // photo
        if(!qStatus.isNull(12)
            && qStatus.getString(12).isNotEmpty()) {
            // Setting mPhoto here lets a stored photo pass validate and be resent without a new
            // capture.
            mPhoto = qStatus.getString(12)
            val imageBytes = Base64.decode(mPhoto, Base64.DEFAULT)
            val decodedImage =
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            findViewById<ImageView>(R.id.photo_preview).setImageBitmap(decodedImage)
        }

        qStatus.close()
        tDb.close()
    }

    // camera
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no app can handle the capture intent, the tap does nothing.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePictureIntent, reqImageCapture)
        }
    }

    override fun onActivityResult(requestCode:Int, resultCode:Int, data: Intent?) {
        // A cancelled capture returns RESULT_CANCELED and leaves mPhoto and the preview unchanged.
        if (requestCode == reqImageCapture && resultCode == RESULT_OK) {
            // Without an output file, the camera app returns a small thumbnail Bitmap under the
            // "data" extra; the !! operators throw if it is missing.
            val extras = data!!.extras
            val bmp = extras!!.get("data") as Bitmap
            findViewById<ImageView>(R.id.photo_preview).setImageBitmap(bmp)

            val baos = ByteArrayOutputStream()
            // Quality 50 of 100 gives a shorter string for the table and the request, at the cost
            // of image detail.
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos)

            // NO_WRAP keeps the string on one line for the database and the request; setValue
            // decodes it with DEFAULT, which reads it back.
            mPhoto = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        }
    }
    // camera end

    private fun checkPermission(){
        // Asks for coarse and fine location together; the listener reacts only when one is
        // permanently denied.
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // A permanently denied permission cannot be requested again in the app, so the
                    // user is offered the settings screen.
                    if (report.isAnyPermissionPermanentlyDenied) {
                        settingConfirm()
                    }
                }

                // Continuing at once shows the system prompt again without a custom explanation.
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>, token: PermissionToken
                ) { token.continuePermissionRequest() }
            })
            .onSameThread()
            .check()
    }

    /**
     * The check repeats on resume so a permission changed in the settings screen opened by
     * settingConfirm is seen; on first start it runs right after the onCreate call too.
     */
    override fun onResume() {
        super.onResume()
        checkPermission()
    }

    private fun settingConfirm(){
        val dialog = AlertDialog.Builder(this)
        dialog.setCancelable(true)
        dialog.setTitle(resources.getString(R.string.notice))
        dialog.setMessage(resources.getString(R.string.permission_notice))

        // Opens this app's details page in system settings, chosen by the package URI.
        dialog.setPositiveButton(android.R.string.ok){_, _ ->
            val i = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            i.data = Uri.fromParts("package", packageName, null)
            startActivity(i)
        }

        // Cancel closes the screen; back or a tap outside only dismisses the dialog, since it is
        // cancelable.
        dialog.setNegativeButton(android.R.string.cancel){_, _ ->
            finish()
        }

        dialog.create().show()
    }

    private fun closeKeyboard(){
        val view = this.currentFocus
        // currentFocus is null when no view has focus, and then there is no window token to hide
        // the keyboard from.
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

}
