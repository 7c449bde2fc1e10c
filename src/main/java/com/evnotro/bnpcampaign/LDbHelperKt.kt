@file:JvmName("LDbHelperKt")

package com.evnotro.bnpcampaign

import android.content.Context

// Access property for Context
val Context.database: LDbHelper
    get() = LDbHelper.getInstance(applicationContext)

@JvmName("databaseOf")
fun getDatabase(ctx: Context): LDbHelper = ctx.database
