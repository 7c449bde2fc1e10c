/*
 * Declares a single callback that hands a JSONObject to whoever implements it.
 */
package com.evnotro.bnpcampaign

import org.json.JSONObject

interface PemilihCallback {
    fun onPemilihClick(obj: JSONObject)
}
