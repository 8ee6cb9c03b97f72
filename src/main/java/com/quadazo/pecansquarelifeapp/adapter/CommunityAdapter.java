/*
 * Shows a list of events in a ListView, one CommunityListItemView per row. Each row carries the
 * event's date range and opening times, an image, a status label and an availability note. The
 * adapter owns the event list. addEvent, addEvents and setEvents change it and notify the list,
 * and getEvents hands back that same list. Rows are reused through a ViewHolder kept in the view's
 * tag, so getView sets or clears every view it touches on each call. A tap on a row's more area
 * passes its event to the Listener.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.Event;
import com.quadazo.pecansquarelifeapp.ui.listview.CommunityListItemView;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommunityAdapter extends BaseAdapter {
    /**
     * Final and owned by this adapter; setEvents clears it in place rather than replacing it.
     */
    private final List<Event> eventArray = new ArrayList<>();
    LayoutInflater mLayoutInflater;
    private final Context context;
    private Listener mListener;
    private ListView listView;

    public CommunityAdapter(final Context context, Listener listener, ListView lvEvent) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        mListener = listener;
        listView = lvEvent;
    }


    public void addEvent(Event event) {
        this.eventArray.add(event);
        notifyDataSetChanged();
    }

    /**
     * The list is notified and scrolled back to the top even when the given events are null or
     * empty.
     */
    public void addEvents(List<Event> events) {
        if (events != null && !events.isEmpty()) {
            this.eventArray.addAll(events);
        }
        notifyDataSetChanged();
        listView.smoothScrollToPosition(0);
    }

    public List<Event> getEvents() {
        // Returns the live list, so changes made through it skip notifyDataSetChanged.
        return eventArray;
    }

    /**
     * Clearing first and then adding means a null or empty argument leaves the list empty.
     */
    public void setEvents(List<Event> events) {
        this.eventArray.clear();
        addEvents(events);
    }

    public interface Listener {
        public void onBtnMoreClicked(Event event);
    }


    @Override
    public int getCount() {
        return eventArray.size();
    }

    @Override
    public Event getItem(final int position) {
        return eventArray.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so it changes whenever events are added ahead of a row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // The holder's views are looked up and the title font is sized only once per new row view.
        // Reused views get the holder back from their tag.
        if (convertView == null) {
            convertView = new CommunityListItemView(context);
            holder = new ViewHolder();
            holder.lblName = convertView
                    .findViewById(R.id.view_community_item_tv_title);
            CommonUtils.setDynamicFontSize(holder.lblName, 16);
            holder.lblSubtittle = convertView
                    .findViewById(R.id.view_community_item_tv_sub_title);
            holder.lblTime = convertView.
                    findViewById(R.id.view_community_item_tv_time);
            holder.lblSave = convertView
                    .findViewById(R.id.view_community_item_btn_saved);
            holder.ivEvent = convertView
                    .findViewById(R.id.view_community_item_iv_event);
            holder.btnMore = convertView
                    .findViewById(R.id.view_community_item_fl_parent);
            holder.lblAvailability = convertView
                    .findViewById(R.id.view_community_item_btn_availability);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Event item = getItem(position);
        holder.lblName.setText(item.name.trim());
        holder.lblSubtittle.setText(item.subTitle);
        // Any parse failure skips the rest of the date and time text, which is cleared first so a
        // recycled view shows none of its earlier event's.
        holder.lblTime.setText("");
        try {
            SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());
            // Parsing uses the pattern yyyy-MM-dd. A null, empty or differently shaped date
            // throws, and the label then stays empty.
            Date date = sdfLocal.parse(item.date);
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd", Locale.getDefault());
            String dateval = sdf.format(date);

            // "Today" is found by comparing the dates formatted with their year.
            String todayDate = sdfLocal.format(Calendar.getInstance().getTime());
            String currentDateVal = sdfLocal.format(date);
            if (currentDateVal.equalsIgnoreCase(todayDate)) {
                dateval = "Today";
            }
            // The end date, when present, is parsed and formatted the same way and joined to the
            // start with a hyphen. If it fails to parse, the label is left empty, not holding the
            // start alone.
            if (item.getEnd_date() != null) {
                String endDateUtc = sdf.format(sdfLocal.parse(item.getEnd_date()));
                holder.lblTime.setText(dateval + "-" + endDateUtc);
            } else {
                holder.lblTime.setText(dateval);
            }
            // Times are appended only when the date and both times are non-empty. Each time is
            // passed to CommonUtils.getStringFormat with the patterns HH:mm and h:mm a.
            if (!TextUtils.isEmpty(item.date) && !TextUtils.isEmpty(item.openTimeLocal)
                    && !TextUtils.isEmpty(item.closeTimeLocal)) {
                String openTime = CommonUtils.getStringFormat(item.openTimeLocal, "HH:mm", "h:mm a");
                String closeTime = CommonUtils.getStringFormat(item.closeTimeLocal, "HH:mm", "h:mm a");
                holder.lblTime.append(String.format(" %s - %s", openTime, closeTime));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first resource's file is loaded. resize with onlyScaleDown shrinks images
        // larger than 1024 by 720 and leaves smaller ones as they are.
        if (item.resources != null && !item.resources.isEmpty()
                && !TextUtils.isEmpty(item.resources.get(0).file)) {
            Picasso.get()
                    .load(String.format("%s", item.resources.get(0).file))
                    .resize(1024, 720).onlyScaleDown()
                    .placeholder(R.drawable.bg_segmented_radiobutton).into(holder.ivEvent);

        } else {
            // Cancelling first stops a load still pending for an earlier event on this reused view
            // from replacing the placeholder later.
            Picasso.get().cancelRequest(holder.ivEvent);
            holder.ivEvent.setImageResource(R.drawable.bg_segmented_radiobutton);
        }
        // Only one label shows, picked in this order: Reserved, Saved, Claimed, Subscribed, then
        // Waitlisted. Each Boolean is checked for null before it is unboxed.
        if (item.relationship != null && item.relationship.getIsReserved() != null && item.relationship.getIsReserved()) {
            holder.lblSave.setText("Reserved");
            holder.lblSave.setVisibility(View.VISIBLE);
        } else if (item.relationship != null && item.relationship.isSaved != null && item.relationship.isSaved) {
            holder.lblSave.setText("Saved");
            holder.lblSave.setVisibility(View.VISIBLE);
        } else if (item.relationship != null && item.relationship.isClaimed != null && item.relationship.isClaimed) {
            holder.lblSave.setText("Claimed");
            holder.lblSave.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(item.category) && item.category.equals("recurring.subscription") &&
                item.isSubscription != null && item.isSubscription
                && item.relationship != null && !TextUtils.isEmpty(item.relationship.subscriptionStatus)
                && item.relationship.subscriptionStatus.equals("active")) {
            holder.lblSave.setText("Subscribed");
            holder.lblSave.setVisibility(View.VISIBLE);
        } else if (item.relationship != null && item.relationship.getWaitListed() != null && item.relationship.getWaitListed()) {
            holder.lblSave.setText(R.string.str_tag_waitlisted);
            holder.lblSave.setVisibility(View.VISIBLE);
        } else {
            holder.lblSave.setVisibility(View.GONE);
        }

        // Availability shows only for reservation events. Limited availability wins when both it
        // and no availability are set.
        if (item.isReservation != null && item.isReservation) {
            if (item.is_limited) {
                holder.lblAvailability.setVisibility(View.VISIBLE);
                holder.lblAvailability.setText(context.getResources().getString(R.string.str_limited_availability));
            } else if (item.no_availability) {
                holder.lblAvailability.setText(context.getResources().getString(R.string.no_availability));
                holder.lblAvailability.setVisibility(View.VISIBLE);
            } else {
                holder.lblAvailability.setVisibility(View.GONE);
            }
        } else {
            holder.lblAvailability.setVisibility(View.GONE);
        }
        // The lambda captures this call's event, so a reused row reports the event it now shows.
        holder.btnMore.setOnClickListener(v -> mListener.onBtnMoreClicked(item));
        return convertView;
    }

    private static class ViewHolder {

        private TextView lblName;
        private ImageView ivEvent;
        private TextView lblSubtittle;
        private TextView lblTime;
        private TextView lblAvailability;
        private TextView lblSave;
        private FrameLayout btnMore;
    }
}
