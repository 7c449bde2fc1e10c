/*
 * Keeps one process-wide SQLite helper for the local database, which creates the tables
 * bucket_enumerator and bucket_dpt on first open. bucket_dpt also carries is_sync, is_completed
 * and coordinate columns. Callers reach the helper through getInstance, the Context.database
 * property or databaseOf from Java, and all three end in the same synchronized singleton.
 */
@file:JvmName("LDbHelperKt")

package com.evnotro.bnpcampaign

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable

class LDbHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "db_pnb_2019", null, 1) {

    override fun onCreate(db: SQLiteDatabase?) {
        // Passing true adds IF NOT EXISTS, so creating against tables that already exist does not
        // fail.
        db!!.createTable("bucket_enumerator", true,
                "id" to INTEGER + PRIMARY_KEY + UNIQUE,
                "_id" to TEXT,
                "coll_pin" to INTEGER,
                "coll_phone" to TEXT,
                "coll_provinsi" to TEXT,
                "coll_kota" to TEXT,
                "coll_kecamatan" to TEXT,
                "coll_kelurahan" to TEXT,
                "coll_nama" to TEXT,
                "coll_nik" to TEXT,
                "coll_jenis_kelamin" to TEXT,
                "coll_alamat" to TEXT,
                "coll_photo" to TEXT)
        db.createTable("bucket_dpt", true,
                "id" to INTEGER + PRIMARY_KEY + UNIQUE,
                "_id" to TEXT,
                "coll_provinsi" to TEXT,
                "coll_kota" to TEXT,
                "coll_kecamatan" to TEXT,
                "coll_kelurahan" to TEXT,
                "coll_tps" to INTEGER,
                "coll_no" to INTEGER,
                "coll_nama" to TEXT,
                "coll_nik" to TEXT,
                "coll_jenis_kelamin" to TEXT,
                "coll_tempat_lahir" to TEXT,
                "coll_alamat" to TEXT,
                "coll_telpon" to TEXT,
                "coll_dukungan" to TEXT,
                "coll_keterangan" to TEXT,
                "coll_photo" to TEXT,
                "is_sync" to INTEGER,
                "is_completed" to INTEGER,
                "coll_latitude" to TEXT,
                "coll_longitude" to TEXT)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // On a version change both tables are dropped, and the true flag adds IF EXISTS.
        db!!.dropTable("bucket_enumerator", true)
        db.dropTable("bucket_dpt", true)
    }

    companion object {
        private var instance: LDbHelper? = null

        /**
         * This is synchronized so that two threads making the first call cannot build two helpers.
         * The application context is stored, so no Activity is held for the life of the process.
         */
        @Synchronized
        fun getInstance(ctx: Context): LDbHelper {
            if (instance == null) {
                instance = LDbHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }
}

// Access property for Context
val Context.database: LDbHelper
    get() = LDbHelper.getInstance(applicationContext)

/**
 * It is renamed on the JVM because the getter of the database property already compiles to a
 * static getDatabase(Context) in LDbHelperKt, and the two would clash.
 */
@JvmName("databaseOf")
fun getDatabase(ctx: Context): LDbHelper = ctx.database
