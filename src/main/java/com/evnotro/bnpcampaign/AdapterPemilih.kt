/*
 * Binds ObjGlobal.listPemilih to list_pemilih cards. RecyclerView sizes the list by getItemCount,
 * inflates a vHolder for each visible slot and rebinds recycled holders in onBindViewHolder. A
 * card tap hands that row's data to the PemilihCallback, and the name colour follows the
 * is_completed and is_sync flags.
 */
package com.evnotro.bnpcampaign

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class AdapterPemilih(private val callback: PemilihCallback) : RecyclerView.Adapter<AdapterPemilih.vHolder>() {

    override fun getItemCount(): Int {
        return ObjGlobal.listPemilih.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterPemilih.vHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.list_pemilih, parent, false)

        return vHolder(v)
    }

    override fun onBindViewHolder(holder: AdapterPemilih.vHolder, position: Int) {
        val data = ObjGlobal.listPemilih[position]

        holder.txtNama.text = data.getString("coll_nama")
        holder.txtNik.text = data.getString("coll_nik")

        // Both flags go through getInt and toString into format strings, so a row with
        // is_completed 0 and is_sync 0 shows 0 in each template.
        holder.txtStatusInput.text = holder.txtStatusInput.resources.getString(R.string.sts_input, data.getInt("is_completed").toString())
        holder.txtStatusSync.text = holder.txtStatusSync.resources.getString(R.string.sts_sync, data.getInt("is_sync").toString())

        // The listener is set again on every bind, so a recycled card reports the row it now shows
        // and not its earlier one.
        holder.cardPemilih.setOnClickListener {
            callback.onPemilihClick(data)
        }

        // A recycled holder may still be coloured; an unfinished row takes the NIK line's plain colour.
        holder.txtNama.setTextColor(holder.txtNik.textColors)
        // After the reset above, 1 and 1 gives green, and completed 1 with any other sync value
        // gives orange.
        if (data.getInt("is_completed") == 1 && data.getInt("is_sync") == 1)
            holder.txtNama.setTextColor(holder.txtNama.resources.getColor(R.color.colorGreen))
        if (data.getInt("is_completed") == 1 && data.getInt("is_sync") != 1)
            holder.txtNama.setTextColor(holder.txtNama.resources.getColor(R.color.colorOrange))
    }

    inner class vHolder(view: View) : RecyclerView.ViewHolder(view) {
        var cardPemilih: CardView = view.findViewById(R.id.card_list_pemilih)

        var txtNama: TextView = view.findViewById(R.id.list_nama)
        var txtNik: TextView = view.findViewById(R.id.list_nik)
        var txtStatusInput: TextView = view.findViewById(R.id.list_status_input)
        var txtStatusSync: TextView = view.findViewById(R.id.list_status_sync)
    }
}
