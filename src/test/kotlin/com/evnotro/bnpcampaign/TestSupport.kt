package com.evnotro.bnpcampaign

/** LDbHelper keeps one instance per process; each test starts from a new database file. */
fun resetDatabase() {
    val field = LDbHelper::class.java.getDeclaredField("instance")
    field.isAccessible = true
    field.set(null, null)
}
