/*
 * Binds a list of OPA places into rows that show each name, with at most one row drawn
 * highlighted. The highlight is kept in selectedItem as an adapter position. A tap moves it, asks
 * for both the old and the new row to be rebound so their styles swap, and then passes the tapped
 * place to the onSubItemCLick listener. The list is held by reference as given to the constructor.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.OPA;

import java.util.List;

/**
 * Horizontal row of the places of one map place group. Tapping one highlights it and hands the
 * place to the map screen.
 */
public class SubItemsMapScreenAdapter extends RecyclerView.Adapter<SubItemsMapScreenAdapter.ViewHolder> {

    private final Context mContext;
    private final List<OPA> subItems;
    private final onSubItemCLick subItemClick;
    /**
     * NO_POSITION means nothing is highlighted yet, so every row starts with the plain style until
     * the first tap.
     */
    private int selectedItem = RecyclerView.NO_POSITION;

    public interface onSubItemCLick {
        void onSubListItemCLick(OPA place);
    }

    public SubItemsMapScreenAdapter(Context context, List<OPA> subItems, onSubItemCLick subItemClick) {
        this.mContext = context;
        this.subItems = subItems;
        this.subItemClick = subItemClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sub_item_map, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OPA place = subItems.get(position);
        holder.name.setText(place.name);
        // Both branches set the background and the text colour, because a recycled row may still
        // carry the highlighted style from another position.
        if (position == selectedItem) {
            holder.name.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
            holder.name.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            holder.name.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
            holder.name.setTextColor(mContext.getResources().getColor(R.color.smartbuttoncolor));
        }
        holder.name.setOnClickListener(v -> {
            // The old position is kept before it is overwritten so that row can be redrawn plain.
            // It is skipped on the first tap, when it is still NO_POSITION. Tapping the row that
            // is already highlighted notifies the same position twice and still calls the
            // listener.
            int previousItem = selectedItem;
            // The position is read when the tap happens rather than captured at bind time, since
            // the bound position can be out of date after items move.
            selectedItem = holder.getAdapterPosition();
            if (previousItem != RecyclerView.NO_POSITION) {
                notifyItemChanged(previousItem);
            }
            notifyItemChanged(selectedItem);
            subItemClick.onSubListItemCLick(subItems.get(selectedItem));
        });
    }

    @Override
    public int getItemCount() {
        return subItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.row_sub_item_map_tv_name);
        }
    }
}
