package com.quadazo.pecansquarelifeapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.interfaces.SmartButtonClickHandler;
import com.quadazo.pecansquarelifeapp.model.SmartButtonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal row of smart buttons titled by getTitle(); a tap hands the button to the handler.
 * A leading button (for example the augmented reality one) is put first when showLeadingButton is
 * set and the button is given; FollowingFragment passes none.
 */
public class SmartbuttonAdapter extends RecyclerView.Adapter<SmartbuttonAdapter.ViewHolder> {

    private final SmartButtonClickHandler clickHandler;
    private final SmartButtonModel.SmartButton leadingButton;
    private final String leadingTitle;
    private final boolean showLeadingButton;
    private final List<SmartButtonModel.SmartButton> buttons = new ArrayList<>();

    public SmartbuttonAdapter(SmartButtonClickHandler clickHandler, SmartButtonModel.SmartButton leadingButton, String leadingTitle, boolean showLeadingButton) {
        this.clickHandler = clickHandler;
        this.leadingButton = leadingButton;
        this.leadingTitle = leadingTitle;
        this.showLeadingButton = showLeadingButton;
    }

    /**
     * Replaces the shown buttons with a copy of the given list.
     */
    public void fillList(List<SmartButtonModel.SmartButton> smartButtons) {
        // Clearing first makes each call replace the whole row, so the leading button is added
        // once per fill and never piles up.
        buttons.clear();
        if (showLeadingButton && leadingButton != null) {
            // The leading button's own title is overwritten with leadingTitle on every fill.
            leadingButton.setTitle(leadingTitle);
            buttons.add(leadingButton);
        }
        // smartButtons must not be null. An empty list leaves only the leading button, if one is
        // shown.
        buttons.addAll(smartButtons);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_smart_button, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SmartButtonModel.SmartButton smartButton = buttons.get(position);
        holder.title.setText(smartButton.getTitle());
        // The position is read at tap time, not captured at bind, so a recycled holder hands over
        // the button now in its place.
        holder.title.setOnClickListener(v -> clickHandler.onSmartButtonClick(buttons.get(holder.getAdapterPosition())));
    }

    @Override
    public int getItemCount() {
        return buttons.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_smart_button_tv_title);
        }
    }
}
