/*
 * Lets AdapterHistory report which JSONObject row the user tapped.
 */
package com.evnotro.bnpcampaign

import org.json.JSONObject

interface HistoryCallback {
    fun onHistoryClick(obj: JSONObject)
}
