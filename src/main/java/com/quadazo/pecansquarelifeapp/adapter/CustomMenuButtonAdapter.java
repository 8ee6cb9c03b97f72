/*
 * Shows menu entries in a RecyclerView, one title per entry. A tap on an entry goes to the
 * onCustomMenuListener along with the whole list. The entry whose string id is my_feed shows no
 * title. Binding any row also makes the return-to-home-feed layout that was passed in visible.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.Menus;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;

import java.util.List;

public class CustomMenuButtonAdapter extends RecyclerView.Adapter<CustomMenuButtonAdapter.MyViewHolder> {

    /**
     * The caller's list is kept as given, so getItemCount and onBindViewHolder read it directly.
     */
    private final List<Menus> menusList;
    private final onCustomMenuListener customMenuListener;
    private final LinearLayout llReturnHomeFeed;
    private final TextView tvReturnHomeFeed;
    Context mContext;

    /**
     * Static, so it is shared by every instance of this adapter, and each new adapter resets it to
     * 0.
     */
    public static int selectedItem;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public LinearLayout firstMenuItem;
        public View vwLine;
        public ImageView firstButtonImage;


        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.txtTitle);
            vwLine = view.findViewById(R.id.first_view);
            firstMenuItem = view.findViewById(R.id.first_menu);
            firstButtonImage = view.findViewById(R.id.home_image);
        }
    }


    public CustomMenuButtonAdapter(Context context, List<Menus> menusList, onCustomMenuListener customMenuListener, LinearLayout llReturnHomeFeed, TextView tvReturnHomeFeed) {
        this.menusList = menusList;
        selectedItem = 0;
        this.customMenuListener = customMenuListener;
        this.llReturnHomeFeed = llReturnHomeFeed;
        this.tvReturnHomeFeed = tvReturnHomeFeed;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken from the parent when a row is created, since the constructor's
        // context argument is not stored.
        mContext = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_menu_button_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The tag holds the entry itself, so code that only has the row view can find out which
        // menu it shows.
        holder.itemView.setTag(menusList.get(position));
        final Menus menus = menusList.get(position);

        // Only the exact id my_feed hides the title. Any other entry, including one with a null
        // id, shows its name.
        if (menusList.get(position).getStrId() != null && menusList.get(position).getStrId().equals("my_feed")) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(menus.getName());
        }
        CommonUtils.setDynamicFontSize(holder.title, 14);

        llReturnHomeFeed.setVisibility(View.VISIBLE);
        // The position is captured at bind time, so the entry passed is the one at that index when
        // the row was bound.
        holder.firstMenuItem.setOnClickListener(v -> {
            customMenuListener.onCustomMenuClick(menusList, menusList.get(position));

        });
    }

    @Override
    public int getItemViewType(int position) {
        return menusList.size();
    }

    @Override
    public int getItemCount() {
        return menusList.size();
    }

    public interface onCustomMenuListener {
        void onCustomMenuClick(List<Menus> menusList, Menus menus);

    }

}
