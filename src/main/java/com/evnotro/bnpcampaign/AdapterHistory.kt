/*
 * Shows each entry of ObjGlobal.listHistory as a card and passes the tapped entry to the
 * HistoryCallback given at construction. RecyclerView sizes the list with getItemCount, inflates
 * list_history rows in onCreateViewHolder and fills recycled holders in onBindViewHolder. Because
 * binding indexes listHistory by position, the list must not shrink between a count and its binds.
 */
package com.evnotro.bnpcampaign

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class AdapterHistory(private val callback: HistoryCallback) : RecyclerView.Adapter<AdapterHistory.vHolder>() {

    override fun getItemCount(): Int {
        return ObjGlobal.listHistory.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterHistory.vHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.list_history, parent, false)

        return vHolder(v)
    }

    override fun onBindViewHolder(holder: AdapterHistory.vHolder, position: Int) {
        val data = ObjGlobal.listHistory[position]

        holder.txtNama.text = data.getString("coll_nama")
        holder.txtNik.text = data.getString("coll_nik")

        // The integer flags are turned to text and put into the sts_input and sts_sync format
        // strings, so a stored 1 appears as the digit 1 in that template.
        holder.txtStatusInput.text = holder.txtStatusInput.resources.getString(R.string.sts_input, data.getInt("is_completed").toString())
        holder.txtStatusSync.text = holder.txtStatusSync.resources.getString(R.string.sts_sync, data.getInt("is_sync").toString())

        holder.cardHistory.setOnClickListener {
            callback.onHistoryClick(data)
        }

        // Rows that are completed and synced get a green name. Completed rows with any other
        // is_sync value, such as 0, get orange. When is_completed is not 1, the colour is not
        // touched.
        if (data.getInt("is_completed") == 1 && data.getInt("is_sync") == 1)
            holder.txtNama.setTextColor(holder.txtNama.resources.getColor(R.color.colorGreen))
        if (data.getInt("is_completed") == 1 && data.getInt("is_sync") != 1)
            holder.txtNama.setTextColor(holder.txtNama.resources.getColor(R.color.colorOrange))
    }

    inner class vHolder(view: View): RecyclerView.ViewHolder(view) {
        var cardHistory: CardView = view.findViewById(R.id.card_list_history)

        var txtNama: TextView = view.findViewById(R.id.list_nama)
        var txtNik: TextView = view.findViewById(R.id.list_nik)
        var txtStatusInput: TextView = view.findViewById(R.id.list_status_input)
        var txtStatusSync: TextView = view.findViewById(R.id.list_status_sync)
    }
}
