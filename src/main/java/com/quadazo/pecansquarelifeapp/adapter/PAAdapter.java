package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.app.RanchLifeApplication;
import com.quadazo.pecansquarelifeapp.fragment.PAFragment;
import com.quadazo.pecansquarelifeapp.model.OPA;
import com.quadazo.pecansquarelifeapp.service.GPSTracker;
import com.quadazo.pecansquarelifeapp.ui.CustomFonts.CustomTextViewRegular;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * PAFragment's list of places or clubs: name, open or closed state and picture. It also runs the
 * filter control above the list. Labelled "Open Now Nearby", the control keeps the places open
 * now, nearest first, and shows the filter chips; labelled "Reset Filter" (also set by
 * PAFragment.retainFilter), it clears the chip selection, hides the chips and shows the whole
 * list again.
 */
public class PAAdapter extends BaseAdapter {

    private final Context mContext;
    private final Listener listener;
    private final CustomTextViewRegular openNowNearby;
    private final RecyclerView rvTags;
    private final filterButtonClickListener filterListener;
    /**
     * What the list shows; always a filtered or plain copy of the last list given.
     */
    private final List<OPA> pas = new ArrayList<>();
    /**
     * The last list given while no chip was selected: what Reset Filter shows again.
     */
    private final List<OPA> unfilteredPAs = new ArrayList<>();
    private boolean openNowOnly = false;
    private final Drawable defaultBackground;
    private final ColorStateList defaultTextColors;

    public interface Listener {
        void onBtnMoreClicked(OPA opa);
    }

    public interface filterButtonClickListener {
        void getFilterData(List<OPA> opaList);
    }

    public PAAdapter(Context context, Listener listener, CustomTextViewRegular openNowNearby, RecyclerView rvTags, filterButtonClickListener filterListener) {
        this.mContext = context;
        this.listener = listener;
        this.openNowNearby = openNowNearby;
        this.rvTags = rvTags;
        this.filterListener = filterListener;
        // The layout's look is the control's resting look, put back by Reset Filter.
        defaultBackground = openNowNearby.getBackground();
        defaultTextColors = openNowNearby.getTextColors();
        // Starts with the "Open Now Nearby" label and the layout's own look.
        showFilterButtonState(false);
        // The label decides the action, so a "Reset Filter" set by PAFragment.retainFilter resets.
        openNowNearby.setOnClickListener(v -> {
            if (openNowNearby.getText().toString().equals(mContext.getString(R.string.pa_reset_filter))) {
                resetFilter();
            } else {
                openNowOnly = true;
                showFilterButtonState(true);
                // A copy is needed because setPAs clears pas before reading its argument; passing
                // pas itself would empty the list.
                setPAs(new ArrayList<>(pas));
                // The listener gets the list as now filtered.
                filterListener.getFilterData(pas);
            }
        });
    }

    /**
     * Shows a copy of the list; while Open Now Nearby is on, only its open places, nearest first.
     */
    public void setPAs(List<OPA> list) {
        // Snapshots only while no chip is selected, so a chip-filtered list never replaces what
        // Reset Filter restores.
        if (PAFragment.lsSelectedChipIds.isEmpty()) {
            unfilteredPAs.clear();
            unfilteredPAs.addAll(list);
        }
        pas.clear();
        if (openNowOnly) {
            for (OPA opa : list) {
                if (isOpenNow(opa)) {
                    pas.add(opa);
                }
            }
            // Only the open-now view is reordered; the plain list keeps the given order.
            sortByDistance(pas);
        } else {
            pas.addAll(list);
        }
        notifyDataSetChanged();
    }

    private void resetFilter() {
        openNowOnly = false;
        // The shared selection is cleared before setPAs, so its snapshot check sees no chips and
        // keeps the restored list.
        PAFragment.lsSelectedChipIds.clear();
        PAFragment.lsFilteredElements.clear();
        rvTags.setVisibility(View.GONE);
        showFilterButtonState(false);
        // A copy is needed because setPAs clears unfilteredPAs before adding; passing the field
        // itself would leave it empty.
        setPAs(new ArrayList<>(unfilteredPAs));
    }

    private void showFilterButtonState(boolean filtering) {
        if (filtering) {
            openNowNearby.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
            openNowNearby.setTextColor(mContext.getResources().getColor(R.color.white));
            openNowNearby.setText(R.string.pa_reset_filter);
        } else {
            openNowNearby.setBackground(defaultBackground);
            openNowNearby.setTextColor(defaultTextColors);
            openNowNearby.setText(R.string.pa_open_now_nearby);
        }
    }

    /**
     * Places without coordinates, or a device without a location, keep their order after the
     * located ones.
     */
    private void sortByDistance(List<OPA> list) {
        final GPSTracker gps = RanchLifeApplication.gps;
        if (gps == null || !gps.canGetLocation()) {
            return;
        }
        // The sort is stable, so places mapped to MAX_VALUE stay last and keep their order among
        // themselves.
        Collections.sort(list, Comparator.comparingDouble(opa -> {
            if (opa.latitude == null || opa.longitude == null) {
                return Double.MAX_VALUE;
            }
            float[] distance = new float[1];
            // Distance in metres along the earth's surface, as a float.
            Location.distanceBetween(gps.getLatitude(), gps.getLongitude(), opa.latitude, opa.longitude, distance);
            return distance[0];
        }));
    }

    /**
     * Open when the server says the place is open now and, if today's closing time is known from
     * its open periods, that time has not passed yet.
     */
    public static boolean isOpenNow(OPA opa) {
        // A missing open flag counts as closed.
        if (opa.isOpenNow == null || !opa.isOpenNow) {
            return false;
        }
        String closeTime = todaysCloseTime(opa);
        // Plain string order works only for zero-padded 24-hour times: "09:30" < "20:00". A close
        // time equal to now counts as closed.
        return closeTime == null || new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date()).compareTo(closeTime) < 0;
    }

    /**
     * "Open Now · closes 8:00 PM", "Open Now" or "Currently Closed".
     */
    public static String getOpenCloseText(Context context, OPA opa) {
        if (!isOpenNow(opa)) {
            return context.getString(R.string.pa_currently_closed);
        }
        String closeTime = todaysCloseTime(opa);
        if (closeTime == null) {
            return context.getString(R.string.pa_open_now);
        }
        // A close time "20:00" shows as "8:00 PM".
        return context.getString(R.string.pa_closes_at, CommonUtils.getStringFormat(closeTime, "HH:mm", "h:mm a"));
    }

    /**
     * The close-time map is keyed by the lower-case English day name, e.g. "monday".
     */
    private static String todaysCloseTime(OPA opa) {
        if (opa.closeTimeHashMap == null) {
            return null;
        }
        // Locale.ENGLISH keeps the key an English day name whatever the device language.
        String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date()).toLowerCase(Locale.ENGLISH);
        return opa.closeTimeHashMap.get(today);
    }

    @Override
    public int getCount() {
        return pas.size();
    }

    @Override
    public OPA getItem(int position) {
        return pas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row position stands in for the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; every view in it is set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_pa, parent, false);
        }
        final OPA opa = pas.get(position);
        TextView tvName = convertView.findViewById(R.id.row_pa_tv_name);
        TextView tvOpenClose = convertView.findViewById(R.id.row_pa_tv_open_close);
        ImageView ivImage = convertView.findViewById(R.id.row_pa_iv_image);

        tvName.setText(opa.name);
        tvOpenClose.setText(getOpenCloseText(mContext, opa));
        tvOpenClose.setTextColor(mContext.getResources().getColor(isOpenNow(opa) ? R.color.green_color : R.color.orange));
        // Only the first resource's preview is shown. The image is hidden otherwise so a recycled
        // row drops the previous picture.
        if (opa.resources != null && !opa.resources.isEmpty() && opa.resources.get(0).preview != null) {
            ivImage.setVisibility(View.VISIBLE);
            Picasso.get().load(opa.resources.get(0).preview).into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
        }
        // Set on every bind so a reused row opens its current place.
        convertView.setOnClickListener(v -> listener.onBtnMoreClicked(opa));
        return convertView;
    }
}
