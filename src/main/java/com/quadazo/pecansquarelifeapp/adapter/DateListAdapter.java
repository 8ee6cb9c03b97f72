/*
 * Binds a list of event occurrences to rows that show a formatted date, a start–end time range, an
 * optional note and one action button. getView reuses rows through a ViewHolder kept in each row's
 * tag and fills the text fields. It then picks the button's label and enabled state from the
 * event, the occurrence and the occurrence's relationship, writing reserved, enrollment and
 * interested flags back onto the Occurrence as it goes. A click hands those flags and the button's
 * current label to OnReserveClick, so the caller sees whatever state the row had when it was last
 * bound.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.Event;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;

import java.util.ArrayList;

public class DateListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Event.Occurrence> dateModels;
    /**
     * Shared across getView calls; each call reassigns it before any use, so it only refers to the
     * row currently being bound.
     */
    private DateListAdapter.ViewHolder holder;
    private OnReserveClick onReserveClick;
    /**
     * When true, getView runs the reservation and enrollment logic; when false, the row's button
     * becomes a reminder toggle.
     */
    private boolean isReservable = false;
    private boolean isOccuranceEnabled = false;
    /**
     * An empty value or "multiday" hides the action button entirely, whatever isReservable says.
     */
    private final String eventCategory;
    /**
     * Supplies the event-level enrollment requirement, cancelability and subscription status that
     * every reservable row consults.
     */
    private final Event event;

    @Override
    public int getCount() {
        return dateModels.size();
    }

    @Override
    public Event.Occurrence getItem(int position) {
        return dateModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow list position rather than occurrence identity, so they shift if the list
        // changes.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception while binding is printed and the row, possibly only partly filled, is
        // still returned.
        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are inflated only when no recycled view is offered; otherwise the holder stored
            // in the tag is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_calander_data, null);
                holder = new ViewHolder();
                holder.tv_date = convertView.findViewById(R.id.row_tv_date);
                holder.tv_time = convertView.findViewById(R.id.row_tv_time);
                holder.row_calander_data_layout = convertView.findViewById(R.id.row_calander_data_layout);
                holder.tv_custom_text = convertView.findViewById(R.id.row_tv_custom_text);
                holder.tv_reserve = convertView.findViewById(R.id.row_tv_reserve);
                // Storing the holder in the tag lets later calls skip findViewById on recycled
                // rows.
                convertView.setTag(holder);
            } else {
                holder = (DateListAdapter.ViewHolder) convertView
                        .getTag();
            }
            Event.Occurrence dateModel = getItem(position);
            if (dateModel != null) {
                try {
                    // All three values (date, start, close) must be present to show the time
                    // range. Otherwise the date shows "-" and the time is left empty.
                    if (!TextUtils.isEmpty(dateModel.getDate())
                            && !TextUtils.isEmpty(dateModel.getTime()) &&
                            !TextUtils.isEmpty(dateModel.getCloseTime())) {
                        // The patterns read the stored date as yyyy-MM-dd and times as 24-hour
                        // HH:mm, and ask for MMM dd,yyyy and 12-hour h:mm a output, so a start of
                        // 14:30 and a close of 16:00 would be expected to appear as 2:30 PM - 4:00
                        // PM.
                        String date = CommonUtils.getStringFormat(dateModel.getDate(), "yyyy-MM-dd", "MMM dd,yyyy");
                        String time = CommonUtils.getStringFormat(dateModel.getTime(), "HH:mm", "h:mm a");
                        String toTime = CommonUtils.getStringFormat(dateModel.getCloseTime(), "HH:mm", "h:mm a");

                        holder.tv_date.setText(date);
                        holder.tv_time.setText(String.format("%s - %s", time, toTime));
                    } else {
                        holder.tv_date.setText("-");
                        holder.tv_time.setText("");
                    }
                    // Objects.toString with a null default keeps a missing note null, so
                    // TextUtils.isEmpty treats it like an empty note; both branches set visibility
                    // because a recycled row may still show an older note.
                    if (!TextUtils.isEmpty(java.util.Objects.toString(dateModel.getNote(), null))) {
                        holder.tv_custom_text.setVisibility(View.VISIBLE);
                        holder.tv_custom_text.setText(java.util.Objects.toString(dateModel.getNote(), null));
                    } else
                        holder.tv_custom_text.setVisibility(View.GONE);
                } catch (Exception e) {
                    // A formatting failure only skips the remaining text fields; the button logic
                    // below still runs.
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(eventCategory) || eventCategory.equals("multiday"))
                    holder.tv_reserve.setVisibility(View.GONE);
                else {
                    if (isReservable) {
                        //check here reservation type is enrollment or reservation
                        boolean isUserRegistered = dateModel.getRelationship() != null && dateModel.getRelationship().getIsReserved();
                        // Counts a row as checked in when it is either reserved or waitlisted.
                        boolean isUserCheckedIn = dateModel.getRelationship() != null && (dateModel.getRelationship().getIsReserved() || dateModel.getRelationship().getWaitListed());
                        boolean canUserBeWaitListed = dateModel.getRelationship() != null && dateModel.getRelationship().getWaitListed();
                        boolean canBeCancelled = dateModel.getRelationship() != null && dateModel.getRelationship().getCanBeCanceled();
                        boolean event_is_cancelable = event.getIsCancelable();
                        boolean is_reservation = dateModel.isReservation();
                        // A missing relationship or subscription status counts as not subscribed.
                        boolean isSubscribe = dateModel.getRelationship() != null && mContext.getString(R.string.status_active).equalsIgnoreCase(dateModel.getRelationship().getSubscriptionStatus());

                        holder.tv_reserve.setVisibility(View.VISIBLE);
                        //condition check is for event enrollment type

                        //If Not Enrollment type
                        if (!event.is_enrollment_required) {
                            dateModel.setReserved(true);
                            dateModel.setEnrollment(false);
                            dateModel.setInterested(true);
                            holder.tv_reserve.setEnabled(true);

                            //not enrollment
                            if (isUserRegistered && event_is_cancelable && canBeCancelled)
                                holder.tv_reserve.setText("Cancel Reservation");
                            else if (canUserBeWaitListed && event_is_cancelable)
                                holder.tv_reserve.setText("Cancel Waitlisted Reservation");
                            else if (isUserCheckedIn && !event_is_cancelable) {
                                holder.tv_reserve.setEnabled(false);
                                holder.tv_reserve.setText(canUserBeWaitListed ? "In Waiting List" : "Reserved");
                            } else {
                                holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                            }
                            // Runs after the label chain on purpose, so a date that needs no
                            // reservation always ends disabled, whatever label was chosen above.
                            if (!is_reservation) {
                                holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reservation_notRequired));
                                holder.tv_reserve.setEnabled(false);
                            }
                        } else {
                            // Enrollment is required but neither the date nor the event carries
                            // any subscription status, so the user must enroll first and the
                            // button is disabled.
                            if ((dateModel.getRelationship() == null || TextUtils.isEmpty(dateModel.getRelationship().getSubscriptionStatus())) && TextUtils.isEmpty(event.relationship.subscriptionStatus)) {
                                dateModel.setReserved(false);
                                dateModel.setEnrollment(true);
                                dateModel.setInterested(true);
                                holder.tv_reserve.setText(mContext.getResources().getString(R.string.enrollment_requirec));
                                holder.tv_reserve.setEnabled(false);
                            } else if (mContext.getResources().getString(R.string.status_active).equalsIgnoreCase(event.relationship.subscriptionStatus) || //if first condition fails then on date level
                                    (dateModel.getRelationship() != null && mContext.getString(R.string.status_active).equalsIgnoreCase(dateModel.getRelationship().subscriptionStatus))) {

                                // The event or the date has an active subscription; a date that
                                // needs no reservation is still shown as not required.
                                if (!is_reservation){
                                    dateModel.setReserved(true);
                                    dateModel.setEnrollment(false);
                                    dateModel.setInterested(true);
                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reservation_notRequired));
                                    holder.tv_reserve.setEnabled(false);
                                }else {
                                    // Same cancel and waitlist priority as the non-enrollment
                                    // path; these first three branches leave the reserved flag as
                                    // it was before binding.
                                    if (dateModel.getRelationship() != null) {
                                        if (isUserRegistered && canBeCancelled && event_is_cancelable) {
                                            holder.tv_reserve.setText("Cancel Reservation");
                                            holder.tv_reserve.setEnabled(true);
                                            dateModel.setEnrollment(false);
                                            dateModel.setInterested(true);
                                        } else if (canUserBeWaitListed && event_is_cancelable) {
                                            holder.tv_reserve.setText("Cancel Waitlisted Reservation");
                                            holder.tv_reserve.setEnabled(true);
                                            dateModel.setEnrollment(false);
                                            dateModel.setInterested(true);
                                        } else if (isUserCheckedIn && !event_is_cancelable) {
                                            holder.tv_reserve.setText(canUserBeWaitListed ? "In Waiting List" : "Reserved");
                                            holder.tv_reserve.setEnabled(false);
                                        } else if (!TextUtils.isEmpty(dateModel.getRelationship().getSubscriptionStatus())) {
                                            dateModel.setEnrollment(false);
                                            dateModel.setInterested(true);
                                            if (isSubscribe) {
                                                dateModel.setReserved(dateModel.getReservationsLeft() != 0);
                                                holder.tv_reserve.setText(mContext.getResources().getString(isUserCheckedIn ? R.string.str_cancel : R.string.str_reserve));
                                                holder.tv_reserve.setEnabled(dateModel.getReservationsLeft() != 0);
                                            } else {
                                                dateModel.setReserved(false);
                                                holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                                holder.tv_reserve.setEnabled(false);
                                            }
                                        }else {
                                            dateModel.setEnrollment(false);
                                            dateModel.setInterested(true);
                                            if (dateModel.getReservationsLeft() == 0) {
                                                dateModel.setReserved(false);
                                                holder.tv_reserve.setEnabled(false);
                                                holder.tv_reserve.setText(mContext.getResources().getString(isUserCheckedIn ? R.string.str_cancel : R.string.str_reserve));
                                            } else {
                                                holder.tv_reserve.setEnabled(true);
                                                dateModel.setReserved(true);

                                                holder.tv_reserve.setText(mContext.getResources().getString(isUserCheckedIn ? R.string.str_cancel : R.string.str_reserve));
                                                if (!isUserCheckedIn)
                                                    dateModel.setEnrollment(true);
                                            }
                                        }
                                    } else {
                                        // The event is active but the date has no relationship, so
                                        // the button shows Reserve but stays disabled.
                                        dateModel.setReserved(false);
                                        dateModel.setEnrollment(false);
                                        dateModel.setInterested(true);
                                        holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                        holder.tv_reserve.setEnabled(false);
                                    }
                                }

                            } else {
                                // Any other status, such as a pending one on the date, ends with
                                // the enrollment-required label on a disabled button.
                                if (dateModel.getRelationship() != null && mContext.getString(R.string.status_pending).equalsIgnoreCase(dateModel.getRelationship().getSubscriptionStatus()))
                                    dateModel.setEnrollment(false);
                                dateModel.setReserved(false);
                                dateModel.setEnrollment(true);
                                dateModel.setInterested(true);
                                holder.tv_reserve.setText(mContext.getResources().getString(R.string.enrollment_requirec));
                                holder.tv_reserve.setEnabled(false);
                            }
                        }
                    } else {
                        // In reminder mode the button is always enabled; the interested flag
                        // becomes false only when the status matches the interested string, which
                        // also switches the label to remove reminder.
                        dateModel.setReserved(false);
                        dateModel.setEnrollment(true);
                        dateModel.setInterested(true);
                        holder.tv_reserve.setEnabled(true);
                        if (dateModel.getRelationship() != null) {
                            if (!TextUtils.isEmpty(dateModel.getRelationship().getSubscriptionStatus())) {
                                dateModel.setInterested(!dateModel.getRelationship().getSubscriptionStatus().equalsIgnoreCase(mContext.getString(R.string.interested)));
                                if (dateModel.getRelationship().getSubscriptionStatus().equalsIgnoreCase(mContext.getString(R.string.interested)))
                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_remove_reminder));
                                else
                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_set_reminder));
                            } else
                                holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_set_reminder));
                        } else {
                            holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_set_reminder));
                        }
                    }
                }
            }
            // The listener is reattached on every bind so that a recycled row reports its current
            // occurrence and position. Every branch makes the same call, passing the label text so
            // that the receiver can tell which action was shown.
            holder.tv_reserve.setOnClickListener(view -> {
                if (dateModel.getRelationship() != null) {
                    if (dateModel.getRelationship().subscriptionStatus != null) {
                        if (!dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase(""))
                            onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested(), ((TextView) view).getText().toString());
                        else {
                            //if no subscription status then (approval/reservation)
                            onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested(), ((TextView) view).getText().toString());
                        }
                    } else {
                        //if no subscription status then (approval/reservation)
                        onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested(), ((TextView) view).getText().toString());
                    }
                } else {
                    //if no subscription status then (approval/reservation)
                    onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested(), ((TextView) view).getText().toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches the row's child views so that rebinding a recycled row needs no lookups.
     */
    private class ViewHolder {
        LinearLayout row_calander_data_layout;
        TextView tv_date, tv_time, tv_custom_text, tv_reserve;
    }

    /**
     * Keeps the caller's list reference as given, so changes made to that list show in getCount
     * and getItem on the next layout pass.
     */
    public DateListAdapter(Context mContext, ArrayList<Event.Occurrence> dateModels,
                           OnReserveClick onReserveClick, boolean isOccuranceEnabled, boolean isReservable, String eventCategory, Event event) {
        this.mContext = mContext;
        this.dateModels = dateModels;
        this.onReserveClick = onReserveClick;
        this.isOccuranceEnabled = isOccuranceEnabled;
        this.isReservable = isReservable;
        this.eventCategory = eventCategory;
        this.event = event;
    }

    public interface OnReserveClick {
        /**
         * Receives the occurrence, its row position, the enrollment and interested flags as last
         * set during binding, and the button's current label.
         */
        void onReserve(Event.Occurrence model, int position, boolean isEnrollment, boolean isInterested, String text);

    }
}
