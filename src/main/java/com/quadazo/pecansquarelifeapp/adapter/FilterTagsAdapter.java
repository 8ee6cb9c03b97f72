/*
 * Draws one chip per tag and styles each by whether its id is in the shared selection list. A tap
 * only reports the id; the adapter never edits the list, so the redraw right after shows the new
 * style only if the listener changed the list before returning. The tag list is read on every bind
 * and count, so it must not change without a notify call.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.PendingCheckinsResModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal row of filter chips. The selected ids list is the caller's own list, which the caller
 * updates in onTagItemCLick, so a chip is redrawn after the callback to show its new state.
 */
public class FilterTagsAdapter extends RecyclerView.Adapter<FilterTagsAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<PendingCheckinsResModel.IDNameModel> tags;
    private final List<Integer> selectedIds;
    private final onTagCLick tagClick;

    public interface onTagCLick {
        void onTagItemCLick(int filterId);
    }

    public FilterTagsAdapter(Context context, ArrayList<PendingCheckinsResModel.IDNameModel> tags, List<Integer> selectedIds, onTagCLick tagClick) {
        this.mContext = context;
        this.tags = tags;
        this.selectedIds = selectedIds;
        this.tagClick = tagClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent's context, while the chip styles below come from the context
        // given to the constructor.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_filter_tag, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PendingCheckinsResModel.IDNameModel tag = tags.get(position);
        holder.name.setText(tag.name);
        // Selected chips take the filled style, the others the outlined one.
        if (selectedIds.contains(tag.id)) {
            holder.name.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
            holder.name.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            holder.name.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
            holder.name.setTextColor(mContext.getResources().getColor(R.color.smartbuttoncolor));
        }
        holder.name.setOnClickListener(v -> {
            tagClick.onTagItemCLick(tag.id);
            // The position is read at tap time, not captured at bind time, so the chip redrawn is
            // wherever this holder sits now.
            notifyItemChanged(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.row_filter_tag_tv_name);
        }
    }
}
