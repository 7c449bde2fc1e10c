/*
 * Serves as the main menu: each card opens another screen, and logout asks for confirmation before
 * clearing stored data. It also tries to get one device location and writes it into ObjGlobal's
 * latitude and longitude. onCreate creates the fused location client and then calls
 * requestLocationUpdate, which builds the location request, checks the location settings and asks
 * for both location permissions through Dexter. When both permissions are granted,
 * startLocationUpdates registers a callback that stores the first fix and then unregisters itself.
 * onResume repeats the whole request, so returning from the settings screen asks for the
 * permissions again.
 */
package com.evnotro.bnpcampaign

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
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
import org.jetbrains.anko.db.delete

class ActDashboard : AppCompatActivity() {
    /**
     * Set in onCreate before any location code runs; startLocationUpdates and its callback use it
     * with !!, so it must exist before the permission result arrives.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null

    private var mLocationRequest: LocationRequest? = null
    /**
     * Both values are in milliseconds: updates are asked for every 10 s but may arrive as often as
     * every 2 s.
     */
    private val updateInterval = 10000L
    private val fastestInterval = 2000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_dashboard)
        // Must come before requestLocationUpdate on the next line, because its permission callback
        // can reach startLocationUpdates, which uses this client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        requestLocationUpdate()
        findViewById<CardView>(R.id.card_pemilih).setOnClickListener {
            openPemilih()
        }
        findViewById<CardView>(R.id.card_history).setOnClickListener {
            openHistory()
        }
        findViewById<CardView>(R.id.card_sync).setOnClickListener {
            openSync()
        }
        findViewById<CardView>(R.id.card_account).setOnClickListener {
            openBio()
        }
        findViewById<CardView>(R.id.card_logout).setOnClickListener {
            logoutConfirm()
        }
    }

    private fun openPemilih(){
        val intent = Intent(this, ActPemilih::class.java)
        startActivity(intent)
    }

    private fun openHistory(){
        val intent = Intent(this, ActHistory::class.java)
        startActivity(intent)
    }

    private fun openSync(){
        val intent = Intent(this, ActSync::class.java)
        startActivity(intent)
    }

    private fun openBio(){
        val intent = Intent(this, ActBio::class.java)
        startActivity(intent)
    }

    private fun logoutConfirm(){
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setTitle("Konfirmasi")
        builder.setMessage("Anda Yakin Ingin Mengakhiri Sesi?")
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->
            val db = database.writableDatabase
            // The where clause "1=1" matches every row, so the whole bucket_enumerator table is
            // emptied before the splash screen opens.
            db.delete("bucket_enumerator", "1=1" )
            db.close()
            val intent = Intent(this, ActSplash::class.java)
            startActivity(intent)
            // Finishing removes the dashboard from the back stack, so pressing back on the splash
            // screen cannot return to it.
            finish()
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
        }
        val alert = builder.create()
        alert.show()
    }

    @SuppressLint("RestrictedApi")
    private fun requestLocationUpdate(){
        // A new request object replaces the old one on every call, whether from onCreate, onResume
        // or the fallback in startLocationUpdates.
        mLocationRequest = LocationRequest()
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.interval = updateInterval
        mLocationRequest!!.setFastestInterval(fastestInterval)

        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest!!)

        val client = LocationServices.getSettingsClient(this)

        client.checkLocationSettings(builder.build())

        Dexter.withActivity(this)
                .withPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object: MultiplePermissionsListener {
                    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>, token: PermissionToken) {
                        // Continuing at once shows the system permission dialog with no custom
                        // explanation screen first.
                        token.continuePermissionRequest()
                    }

                    @SuppressLint("MissingPermission")
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        // The two checks are independent. For example, with coarse location
                        // granted and fine location permanently denied, updates do not start but
                        // the settings dialog does appear.
                        if (report.areAllPermissionsGranted()) {
                            startLocationUpdates()
                        }
                        if (report.isAnyPermissionPermanentlyDenied) {
                            settingConfirm()
                        }
                    }

                }).onSameThread()
                .check()
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Only fine location is checked again here; if it is not granted, the code goes back to
        // requestLocationUpdate to ask again rather than starting updates.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient!!.requestLocationUpdates(mLocationRequest,
                    object: LocationCallback() {
                        override fun onLocationResult(locationResult: LocationResult) {
                            // Coordinates are stored as strings. Because updates are removed right
                            // after this, ObjGlobal keeps this first fix until a later request
                            // delivers a new one.
                            ObjGlobal.latitude = locationResult.lastLocation.latitude.toString()
                            ObjGlobal.longitude = locationResult.lastLocation.longitude.toString()
                            // Only the first location fix is needed
                            mFusedLocationClient!!.removeLocationUpdates(this)
                        }
                    },
                    Looper.myLooper())
        } else {
            requestLocationUpdate()
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so on first launch the request and permission
        // check happen twice.
        requestLocationUpdate()
    }

    private fun settingConfirm(){
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setTitle(resources.getString(R.string.notice))
        builder.setMessage(resources.getString(R.string.permission_notice))
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->

            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The "package" scheme with this app's package name opens the app's own details page,
            // where the user can grant a permission they permanently denied.
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
            finish()
        }
        val alert = builder.create()
        alert.show()
    }

}
