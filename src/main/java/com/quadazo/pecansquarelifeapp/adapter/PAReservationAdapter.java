/*
 * Shows each time slot of one reservation date as a button whose label, colours and enabled state
 * follow the slot's state and, for booked slots, the state of its reservation. Taps go to the
 * Reserveparkbydate listener with the park id from the constructor, the model's date and the
 * slot's time. The listener must be set through setListner before any enabled slot is tapped,
 * because the click handler calls it directly. The label fields are shared by all rows and
 * rewritten on every bind.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.ReservationModel;
import com.quadazo.pecansquarelifeapp.model.TimeSlot;

import java.util.List;

public class PAReservationAdapter extends RecyclerView.Adapter<PAReservationAdapter.ViewHolder> {

    /**
     * The slot list taken from the reservation model at construction; it backs both the rows and
     * the row count.
     */
    List<TimeSlot> model;
    ReservationModel reservationModel;
    String parkid;
    Context mContext;
    /**
     * Holds the username line for the row being bound; each case resets it to empty first, so a
     * previous row's value never carries over.
     */
    String strUserName = "";
    String strNote = "";
    Reserveparkbydate reserveparkbydate;

    public interface Reserveparkbydate {
        void reserveParkbydate(String parkid, String date, String time);

        void CancelReservationofPark(String parkid, String date, String time);

        void replacefragment();
    }

    public PAReservationAdapter(Context mContext, ReservationModel reservationModel, String parkid) {
        this.mContext = mContext;
        this.reservationModel = reservationModel;
        this.model = reservationModel.getTimeSlots();
        this.parkid = parkid;

    }

    /**
     * Has to be called before a tap reaches the click handler.
     */
    public void setListner(Reserveparkbydate reserveparkbydate) {
        this.reserveparkbydate = reserveparkbydate;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.raw_smartbutton_reservationdate_list, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // States other than "available" and "booked" show the slot greyed out and disabled, as
        // a tap on them does nothing.
        switch (model.get(position).getState()) {

            // Free slot: label "Reserve" plus description, tappable, in the outlined style.
            case "available":

                strUserName = "";
                strNote = "";
                // Only a non-empty username adds a line, so a slot with description "9:00",
                // username "u1" and no note shows "Reserve 9:00\nu1".
                if (model.get(position).getUsername() != null && model.get(position).getUsername().length() > 0) {
                    strUserName = "\n" + model.get(position).getUsername();
                }
                if (model.get(position).getNote() != null && model.get(position).getNote().length() > 0) {
                    strNote = "\n" + model.get(position).getNote();
                }
                holder.title.setText("Reserve " + model.get(position).getDesc() + strUserName + strNote);

                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.smartbuttoncolor));

                holder.title.setEnabled(true);
                holder.title.setAlpha(1f);

                break;


            // Booked slot: the filled style is set here, and the enabled state and label prefix
            // depend on the reservation below.
            case "booked":
                strUserName = "";
                strNote = "";
                if (model.get(position).getUsername() != null && model.get(position).getUsername().length() > 0) {
                    strUserName = "\n" + model.get(position).getUsername();
                }
                if (model.get(position).getNote() != null && model.get(position).getNote().length() > 0) {
                    strNote = "\n" + model.get(position).getNote();
                }
                holder.title.setText("Cancel " + model.get(position).getDesc() + strUserName + strNote);
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_enable_smart));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.white));

                // With no reservation object the slot is shown disabled with no "Cancel" prefix,
                // only description, username and note.
                if (model.get(position).getReservation() != null) {

                    // A reservation state other than pending or approved cannot be cancelled, so
                    // it is greyed out and disabled.
                    if (model.get(position).getReservation().getState().equalsIgnoreCase("pending")) {
                        holder.title.setEnabled(true);
                        holder.title.setAlpha(1f);
                    } else if (model.get(position).getReservation().getState().equalsIgnoreCase("approved")) {

                        // An approved reservation stays cancellable only when isCancelable is
                        // true; otherwise the label changes to "Approved" and the row is disabled.
                        if (model.get(position).getReservation().isCancelable() != true) {
                            holder.title.setEnabled(false);
                            holder.title.setAlpha(0.4f);
                            holder.title.setText("Approved " + model.get(position).getDesc() + strUserName + strNote);
                        } else {
                            holder.title.setEnabled(true);
                            holder.title.setAlpha(1f);
                            holder.title.setText("Cancel " + model.get(position).getDesc() + strUserName + strNote);
                        }
                    } else {
                        holder.title.setEnabled(false);
                        holder.title.setAlpha(0.4f);
                    }
                } else {
                    holder.title.setEnabled(false);
                    holder.title.setAlpha(0.4f);
                    holder.title.setText(model.get(position).getDesc() + strUserName + strNote);
                }
                break;

            // Any other slot state shows just the description, with no username or note.
            default:
                holder.title.setText(model.get(position).getDesc());
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_enable_smart));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.white));
                holder.title.setEnabled(false);
                holder.title.setAlpha(0.4f);
                break;
        }


        // The slot state is read again at tap time, not taken from the bind, so the action follows
        // the current model; states outside "available" and "booked" have no case and do nothing.
        holder.title.setOnClickListener(v -> {

            switch (model.get(position).getState()) {

                case "available":
                    // The date comes from the reservation model, shared by all rows, while the
                    // time comes from the tapped slot.
                    reserveparkbydate.reserveParkbydate(parkid, reservationModel.getDate(), model.get(position).getTime());
                    break;

                case "booked":

                    if (model.get(position).getReservation() != null) {

                        // Pending reservations can always be cancelled; a booked slot whose
                        // reservation is in another state besides pending or approved does nothing
                        // on tap.
                        if (model.get(position).getReservation().getState().equalsIgnoreCase("pending")) {

                            reserveparkbydate.CancelReservationofPark(parkid, reservationModel.getDate(), model.get(position).getTime());

                        } else if (model.get(position).getReservation().getState().equalsIgnoreCase("approved")) {

                            if (model.get(position).getReservation().isCancelable() != true) {

                                Toast.makeText(mContext, "You cannot cancel this reservation", Toast.LENGTH_SHORT).show();
                            } else {

                                reserveparkbydate.CancelReservationofPark(parkid, reservationModel.getDate(), model.get(position).getTime());

                            }


                        }
                    } else {
                        // A booked slot without a reservation object only shows this message.
                        Toast.makeText(mContext, "You cannot cancel this reservation", Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        });
    }

    @Override
    public int getItemCount() {
        return model.size();
    }

    /**
     * Holds the single text view that serves as the slot's button.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.txtTitle);
        }
    }

}
