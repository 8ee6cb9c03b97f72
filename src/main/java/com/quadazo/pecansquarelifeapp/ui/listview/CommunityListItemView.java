package com.quadazo.pecansquarelifeapp.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.quadazo.pecansquarelifeapp.R;

/**
 * One event row of CommunityAdapter: image, title, subtitle, time, tag and availability.
 */
public class CommunityListItemView extends FrameLayout {

    public CommunityListItemView(Context context) {
        super(context);
        // attachToRoot true places the layout's views directly inside this FrameLayout, and the
        // row's views are then found on it.
        LayoutInflater.from(context).inflate(R.layout.view_community_item, this, true);
    }
}
