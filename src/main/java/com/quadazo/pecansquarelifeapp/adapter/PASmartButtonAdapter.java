/*
 * Shows a list of menu buttons in which exactly one row, at selectedItem, is highlighted. Tapping
 * a row moves the highlight, stores the menu id in the static selectedButtonId and reports that id
 * to the callback. The first bind of row 0 in each adapter reports the first menu's id by itself,
 * so an item counts as chosen without a tap. The selection fields are static, so all instances
 * share them.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.Menus;

import java.util.List;

public class PASmartButtonAdapter extends RecyclerView.Adapter<PASmartButtonAdapter.MyViewHolder> {
    /**
     * This is static, so it is shared by every instance. Each new adapter resets it to 0, the row
     * whose id the first bind reports.
     */
    public static int selectedItem = 0;
    /**
     * Static id of the chosen menu, set on each tap and on the first bind of row 0.
     */
    public static int selectedButtonId;
    Context mContext;
    /**
     * Set per instance, so the automatic report at row 0 happens once for each adapter.
     */
    boolean first_time = false;
    private List<Menus> placesList;
    private onPlaceSmartButtonClick onPlaceSmartButtonClick;


    public interface onPlaceSmartButtonClick {
        void onPlaceButtonClick(int id);
    }


    public PASmartButtonAdapter(Context context, List<Menus> placesList, onPlaceSmartButtonClick onPlaceSmartButtonClick) {
        this.placesList = placesList;
        selectedItem = 0;
        this.onPlaceSmartButtonClick = onPlaceSmartButtonClick;
    }

    @Override
    public PASmartButtonAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // The context comes from the parent here rather than from the constructor, so it is set
        // before any bind uses it.
        mContext = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_smartbutton_list, parent, false);
        return new PASmartButtonAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final PASmartButtonAdapter.MyViewHolder holder, final int position) {
        holder.itemView.setTag(placesList.get(position));


        Menus menu = placesList.get(position);
        holder.title.setText(menu.getName());
        // The plain style is applied first so that a recycled row that was highlighted before is
        // reset before the selection check.
        holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
        holder.title.setTextColor(mContext.getResources().getColor(R.color.smartbuttoncolor));

        if (selectedItem == position) {
            holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
            holder.title.setTextColor(mContext.getResources().getColor(R.color.white));
        }

        // Only the last row shows the line view.
        if (position == placesList.size() - 1) {
            holder.vwLine.setVisibility(View.VISIBLE);
        } else {
            holder.vwLine.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            // Both the old and the new position are redrawn, so the old row loses its highlight
            // and the new one gains it.
            int previousItem = selectedItem;
            selectedItem = position;
            notifyItemChanged(previousItem);
            notifyItemChanged(position);
            selectedButtonId = placesList.get(position).getId();
            onPlaceSmartButtonClick.onPlaceButtonClick(placesList.get(position).getId());
        });

        // This fires while the row is being bound, so the callback can run during layout, before
        // any tap.
        if (position == 0 && !first_time) {
            first_time = true;
            selectedButtonId = placesList.get(0).getId();
            onPlaceSmartButtonClick.onPlaceButtonClick(placesList.get(0).getId());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same value, so all rows share one view type.
        return placesList.size();
    }

    @Override
    public int getItemCount() {
        return placesList.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View vwLine;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.txtTitle);
            vwLine = view.findViewById(R.id.vwLine);
        }
    }
}
