/*
 * Fills the detail form from the record ActHistory put in ObjGlobal.selectedHistory, one field per
 * key. It also shows the record's photo, decoded from Base64, when one is present.
 */
package com.evnotro.bnpcampaign

import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.widget.EditText
import android.widget.ImageView

class ActHistoryDetail : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_history_detail)
        // Must be set before this activity starts; getString and getInt throw if a key is missing.
        val obj = ObjGlobal.selectedHistory
        findViewById<EditText>(R.id.input_provinsi).setText(obj.getString("coll_provinsi"))
        findViewById<EditText>(R.id.input_kota).setText(obj.getString("coll_kota"))
        findViewById<EditText>(R.id.input_kecamatan).setText(obj.getString("coll_kecamatan"))
        findViewById<EditText>(R.id.input_kelurahan).setText(obj.getString("coll_kelurahan"))
        // coll_tps is held as an int and turned into text for the field.
        findViewById<EditText>(R.id.input_tps).setText(obj.getInt("coll_tps").toString())
        findViewById<EditText>(R.id.input_nama).setText(obj.getString("coll_nama"))
        findViewById<EditText>(R.id.input_nik).setText(obj.getString("coll_nik"))
        findViewById<EditText>(R.id.input_gender).setText(obj.getString("coll_jenis_kelamin"))
        findViewById<EditText>(R.id.input_tempat_lahir).setText(obj.getString("coll_tempat_lahir"))
        findViewById<EditText>(R.id.input_alamat).setText(obj.getString("coll_alamat"))
        findViewById<EditText>(R.id.input_phone).setText(obj.getString("coll_telpon"))
        findViewById<EditText>(R.id.input_dukungan).setText(obj.getString("coll_dukungan"))
        findViewById<EditText>(R.id.input_keterangan).setText(obj.getString("coll_keterangan"))
        // A null photo column leaves no key here, because JSONObject.put with a null value removes
        // the mapping; hence the has check.
        if (obj.has("coll_photo")) {
            if (obj.getString("coll_photo").isNotEmpty()) {
                val imgByte = Base64.decode(obj.getString("coll_photo"), Base64.DEFAULT)
                // decodeByteArray returns null for bytes it can't decode, which leaves the preview
                // empty.
                val bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.size)
                findViewById<ImageView>(R.id.photo_preview).setImageBitmap(bitmap)
            }
        }
    }

}
