/*
 * Keeps mutable process-wide state in one singleton: login JSON, record lists with their current
 * selections, and coordinate strings.
 */
package com.evnotro.bnpcampaign

import org.json.JSONObject

object ObjGlobal {
    var otpTemp = ""
    var loginInfo = JSONObject()

    var listPemilih = ArrayList<JSONObject>()
    var selectedPemilih = JSONObject()

    var latitude = ""
    var longitude = ""

    val listHistory = ArrayList<JSONObject>()
    var selectedHistory = JSONObject()
}
