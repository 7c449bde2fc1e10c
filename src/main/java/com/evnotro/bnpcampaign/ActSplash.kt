/*
 * Shows the splash layout and reads whether bucket_enumerator has any row. After 300 ms it opens
 * ActDashboard if it does and ActGates if it does not, finishing itself either way so Back does
 * not return to it.
 */
package com.evnotro.bnpcampaign

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

class ActSplash : AppCompatActivity() {

    @SuppressLint("Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_splash)

        val db = getDatabase(this).writableDatabase
        val query = "SELECT COUNT(id) FROM bucket_enumerator LIMIT 1"
        val result = db.rawQuery(query, null)

        // COUNT always yields exactly one row, so moveToFirst succeeds even on an empty table,
        // giving 0.
        result.moveToFirst()
        val cntEnum = result.getInt(0)
        result.close()
        db.close()

        if (cntEnum > 0){
            Handler().postDelayed(Runnable {
                this.openDashboard()
            }, 300)
        } else {
            Handler().postDelayed(Runnable {
                this.openGates()
            }, 300)
        }
    }

    private fun openGates(){
        startActivity(Intent(this, ActGates::class.java))
        finish()
    }

    private fun openDashboard(){
        startActivity(Intent(this, ActDashboard::class.java))
        finish()
    }
}
