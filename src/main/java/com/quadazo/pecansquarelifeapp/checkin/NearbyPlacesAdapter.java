/*
 * Lists nearby places, each with a name, an optional address and a radio button, and lets the user
 * pick one. The pick is the static place id, so it is shared by every instance and outlives the
 * adapter. Each bind checks a row by comparing its id with that value.
 */
package com.quadazo.pecansquarelifeapp.checkin;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.CheckinNearyByPlacesModel;

import java.util.ArrayList;

/**
 * The places near the user, of which one is picked for the check-in. The pick is kept in the
 * static selectedPlaceId (0 = none), which CheckInFragment sends and resets.
 */
public class NearbyPlacesAdapter extends RecyclerView.Adapter<NearbyPlacesAdapter.ViewHolder> {

    public static int selectedPlaceId = 0;

    private final Context mContext;
    private final ArrayList<CheckinNearyByPlacesModel.placesList> lsPlaces;

    public NearbyPlacesAdapter(Context mContext, ArrayList<CheckinNearyByPlacesModel.placesList> lsPlaces) {
        this.mContext = mContext;
        this.lsPlaces = lsPlaces;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_nearby_place, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CheckinNearyByPlacesModel.placesList place = lsPlaces.get(position);
        holder.tvPlaceName.setText(place.name);
        holder.tvPlaceAddress.setText(place.address);
        // A null or empty address hides the line instead of leaving a blank gap. Visibility is set
        // both ways because rows are recycled.
        holder.tvPlaceAddress.setVisibility(TextUtils.isEmpty(place.address) ? View.GONE : View.VISIBLE);
        // Ids are compared rather than positions, so the pick stays on the right place if the list
        // is reordered.
        holder.rbPlace.setChecked(place.id == selectedPlaceId);
        holder.itemView.setOnClickListener(v -> {
            // Tapping the picked place again keeps it picked, so this list has no way to deselect.
            selectedPlaceId = place.id;
            // The whole list is rebound because the previously checked row is not tracked and also
            // has to be unchecked.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return lsPlaces.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RadioButton rbPlace;
        TextView tvPlaceName, tvPlaceAddress;

        public ViewHolder(View v) {
            super(v);
            rbPlace = v.findViewById(R.id.rbPlace);
            tvPlaceName = v.findViewById(R.id.tvPlaceName);
            tvPlaceAddress = v.findViewById(R.id.tvPlaceAddress);
        }
    }
}
