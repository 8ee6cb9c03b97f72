/*
 * Lists the services of one OPA, each row showing its name, its duration in minutes or hours, and
 * a dollar price from an amount in cents. The services are copied into this adapter's own list at
 * construction, so later additions to or removals from the OPA's list do not change the rows. The
 * select button of a row passes the OPA, the service id, the amount in cents and the duration to
 * the ServiceClicked callback given to the constructor.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.OPA;
import com.quadazo.pecansquarelifeapp.model.PAService;
import com.quadazo.pecansquarelifeapp.ui.CustomFonts.TextViewExtraBold;
import com.quadazo.pecansquarelifeapp.ui.CustomFonts.TextViewRegular;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PAServiceAdapter extends RecyclerView.Adapter<PAServiceAdapter.Viewholder> {

    Context mContext;
    OPA opa;
    ServiceClicked serviceClicked;
    List<PAService> list = new ArrayList<>();

    public PAServiceAdapter(Context mContext, OPA opa, ServiceClicked serviceClicked) {
        this.mContext = mContext;
        this.opa = opa;
        this.serviceClicked = serviceClicked;
        // addAll copies the elements into the adapter's own ArrayList.
        list.addAll(opa.getServices());
    }


    @Override
    public Viewholder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View grid_view = LayoutInflater.from(mContext).inflate(R.layout.raw_pa_services_layout, viewGroup, false);
        return new Viewholder(grid_view);
    }

    @Override
    public void onBindViewHolder(Viewholder viewholder, final int position) {
        viewholder.name.setText(list.get(position).getName());
        // Duration is in minutes; the hours string is computed every time but used only above 60.
        int time = list.get(position).getDuration();
        DecimalFormat twodecimal = new DecimalFormat("0.00");
        String formated = twodecimal.format((time / 60.0));
        // For example 90 shows "1.50 hours", 60 shows "1 hour" and 45 shows "45 Minutes".
        if (time > 60) {
            viewholder.time.setText(formated + " hours");
        } else if (time == 60) {
            viewholder.time.setText("1 hour");
        } else {
            viewholder.time.setText(time + " Minutes");
        }


        // An amount of null or "0" shows no price, also on a recycled row.
        if (list.get(position).getAmount() != null && !list.get(position).getAmount().equalsIgnoreCase("0")) {

            // The amount string is in cents, so "1250" becomes 12.5 and shows as "12.50", and "50"
            // becomes 0.5.
            Double ser_amt = Double.parseDouble(list.get(position).getAmount()) / 100;
            // This text form is used only for the check for a leading zero below.
            String dec_amt = String.valueOf(ser_amt);
            DecimalFormat dec_formate = new DecimalFormat("#.00");

            // "#.00" drops the leading zero for amounts below one
            if (dec_amt.startsWith("0.")) {
                // For 0.5 the format gives ".50", and the added "0" makes the shown price "0.50".
                viewholder.amount.setText(mContext.getResources().getString(R.string.dollor) + " 0" + dec_formate.format(ser_amt));
            } else {
                viewholder.amount.setText(mContext.getResources().getString(R.string.dollor) + " " + dec_formate.format(ser_amt));
            }
        } else {
            viewholder.amount.setText("");
        }
        viewholder.btnSelect.setOnClickListener(v -> {
            // The raw cents string is parsed as an int here, so it must be a whole number; a null
            // amount is free, 0.
            serviceClicked.onServiceClicked(opa, list.get(position).getId(), list.get(position).getAmount() == null ? 0 : Integer.parseInt(list.get(position).getAmount()), list.get(position).getDuration());
        });


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface ServiceClicked {
        void onServiceClicked(OPA opa, String id, int amount, int time);
    }


    public class Viewholder extends RecyclerView.ViewHolder {

        TextViewExtraBold name, amount;
        TextViewRegular time, btnSelect;

        public Viewholder(View v) {
            super(v);
            name = v.findViewById(R.id.raw_pa_services_tv_title);
            amount = v.findViewById(R.id.raw_pa_services_tv_amount);
            time = v.findViewById(R.id.raw_pa_services_tv_time);
            btnSelect = v.findViewById(R.id.raw_pa_services_tv_select);

        }
    }
}
