/*
 * Shows a list of OPA entries in a RecyclerView, one row per element, showing each entry's name
 * and passing taps on that name to the supplied listener. The adapter reads lsData directly, so
 * the list's contents at bind time and at tap time decide what is shown and reported.
 */
package com.quadazo.pecansquarelifeapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quadazo.pecansquarelifeapp.R
import com.quadazo.pecansquarelifeapp.model.OPA

import java.util.ArrayList

class MyClubsGroupsAdapter(
    val context: Context,
    val lsData: ArrayList<OPA>,
    val mItemClickListener: OnItemClickListener,
) :
    RecyclerView.Adapter<MyClubsGroupsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyClubsGroupsAdapter.ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.item_my_clubs_groups, parent, false)
        return ViewHolder(v)
    }


    override fun onBindViewHolder(holder: MyClubsGroupsAdapter.ViewHolder, position: Int) {
        holder.bindItems()
    }

    override fun getItemCount(): Int {
        return lsData.size
    }


    /**
     * The holder of view
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindItems() {
            val tvClubName = itemView.findViewById(R.id.tvClubName) as TextView
            tvClubName.text = lsData[absoluteAdapterPosition].name

            // The position is read again when tapped, so the reported entry is whatever sits at
            // the holder's current position, not the one bound.
            tvClubName.setOnClickListener {
                mItemClickListener.onClubClick(lsData[absoluteAdapterPosition])
            }

        }
    }

    interface OnItemClickListener {
        fun onClubClick(model: OPA)
    }
}
